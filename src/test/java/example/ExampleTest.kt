/*
 * Starts the example under Robolectric and prints its screen's semantics tree: the README's start
 * command. It also refunds a card typed into the form against the stand-in gateway.
 */
package example

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExampleTest {
    @get:Rule
    val rule = createAndroidComposeRule<ExampleActivity>()

    @Test
    fun showsTheScreenAndRefundsTheCard() {
        // Prints every level of the semantics tree, with no depth limit.
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        rule.onNodeWithTag("cardNumber").performTextInput("4111111111111111")
        rule.onNodeWithTag("ownerName").performTextInput("Jan")
        rule.onNodeWithTag("ownerSurname").performTextInput("Kowalski")
        rule.onNodeWithTag("cardDate").performTextInput("1230")
        rule.onNodeWithTag("cardCvv").performTextInput("123")
        // Scrolls first, because the button may lie below the visible part of the scrolling
        // column.
        rule.onNodeWithText("Refund").performScrollTo().performClick()
        // The refund runs in a coroutine, so the test polls for up to five seconds for a node
        // containing "Success". That text appears once onResult writes the result.
        rule.waitUntil(5000) { rule.onAllNodes(hasText("Success", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling to the tagged BLIK box fails the test if the box is missing from the screen.
        rule.onNodeWithTag("blikBox").performScrollTo()
    }
}
