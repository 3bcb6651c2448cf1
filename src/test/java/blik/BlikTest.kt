/*
 * Drives BlikGatewayBox under Robolectric and checks what it shows and which events it sends to
 * its callback. Every test composes the box through show(), which reads the three snapshot-state
 * fields, so assigning isOpen, status or regs later recomposes the box without another setContent.
 * Events are appended to the events list in the order they are sent, and each assertion compares
 * the whole list. reset() clears the shared forcePayIfGatewayCreated map after every test, because
 * one test puts a BLIK entry in it that would otherwise carry into later tests.
 */
package blik

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.config.GatewayConfig
import app.regulations.RegulationGroup
import app.regulations.RegulationItem
import app.regulations.RegulationPosition
import app.regulations.RegulationsUI
import app.regulations.ServiceModel
import common.AcceptedState
import common.GatewayState
import common.PaymentPendingState
import eu.autopay.pay.sdk.model.APGateway
import eu.autopay.pay.sdk.model.APGatewayPaymentGroup
import events.CloseEvent
import events.GatewayDetailsEvent
import events.GatewaySelectedEvent
import events.GatewaysSelectedEvent
import events.PayWithBlikEvent
import org.junit.After
import android.view.inputmethod.InputMethodManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlikTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Gateway id 509 is also the id that regulations() passes to RegulationsUI, so the regulations
     * and the box refer to the same gateway.
     */
    private val gateway = APGateway(509)
    /**
     * Typed Any because the callback receives several unrelated event types. JUnit creates a new
     * instance for each test, so every test starts with an empty list.
     */
    private val events = mutableListOf<Any>()
    /**
     * These are backed by mutableStateOf, so writing to them inside a test recomposes the content
     * set in show().
     */
    private var isOpen by mutableStateOf(false)
    private var status by mutableStateOf(GatewayState())
    /**
     * Starts as accepted optional regulations. Tests replace the whole state, for example with
     * required items or a bare GatewayState, to reach other branches.
     */
    private var regs by mutableStateOf<GatewayState>(AcceptedState(regulations()))

    @After
    fun reset() = GatewayConfig.forcePayIfGatewayCreated.clear()

    /**
     * Builds one group with one item per RegulationPosition entry. Each item's id is the entry's
     * ordinal and its text is "Item " plus the entry name. required applies to every item, and
     * only the MIDDLE item gets true for the last argument.
     */
    private fun regulations(required: Boolean = false) = RegulationsUI("s", "m", 509, "en", ServiceModel.PAYER, listOf(
        RegulationGroup(1, "DEFAULT", "Terms", RegulationPosition.entries.map { RegulationItem(it.ordinal.toLong(), "Item $it", it, required, it == RegulationPosition.MIDDLE) })))

    /**
     * The fee is fixed at an accepted "1.00 PLN", which sectionsAtTheirPositions later finds in
     * the text "Fee: 1.00 PLN".
     */
    private fun show(active: Boolean = true, isLoading: Boolean = false, showBack: Boolean = true) = rule.setContent {
        BlikGatewayBox(active, gateway, { events += it }, regs, AcceptedState("1.00 PLN"), status, isOpen, isLoading, showBack)
    }

    /**
     * Fetches all matching nodes rather than asserting on one, so it returns false instead of
     * throwing when nothing matches. This lets tests check absence as well as presence.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun headerSelectsTheGateway() {
        // With the box inactive, one click on the header is expected to send both selection
        // events, the list event first.
        show(active = false)
        rule.onNodeWithText("BLIK").performClick()
        assertEquals(listOf(GatewaysSelectedEvent(listOf(gateway)), GatewaySelectedEvent(gateway)), events)
    }

    @Test
    fun codeKeepsSixDigitsAndIsAnnouncedByLength() {
        show()
        // Seven digits are typed at once, and the next line expects the field to stay empty. An
        // over-long input is therefore rejected whole, not cut down to six digits.
        rule.onNodeWithTag("blikInput").performTextInput("1234567")
        rule.onNodeWithTag("blikInput").assert(hasText(""))
        // The Robolectric shadow of the input method manager records whether the soft keyboard is
        // shown.
        val keyboard = shadowOf(rule.activity.getSystemService(InputMethodManager::class.java))
        assertTrue(keyboard.isSoftInputVisible)
        // "12-34-56" holds six digits. The expected semantics text reports 6 characters, and the
        // keyboard is expected to be hidden once the code is complete.
        rule.onNodeWithTag("blikInput").performTextInput("12-34-56")
        rule.onNodeWithTag("blikInput").assert(hasText("Text field BLIK code, 6 digits entered 6 characters"))
        assertFalse(keyboard.isSoftInputVisible)
    }

    @Test
    fun onePressWithAFullCodePays() {
        show()
        rule.onNodeWithTag("blikInput").performTextInput("123456")
        rule.onNodeWithText("Pay").performClick()
        assertEquals(listOf(PayWithBlikEvent(gateway, "123456")), events)
    }

    @Test
    fun aShortCodeSendsNothingAndShowsTheError() {
        show()
        rule.onNodeWithTag("blikInput").performTextInput("123")
        rule.onNodeWithText("Pay").performClick()
        assertEquals(emptyList<Any>(), events)
        assert(shows("Enter a valid six-digit BLIK code"))
    }

    @Test
    fun payButtonLabelPendingAndLoading() {
        // A pending status together with isLoading is expected to show an indeterminate progress
        // indicator in place of the button label.
        status = PaymentPendingState
        regs = AcceptedState(regulations(required = true))
        show(isLoading = true)
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        assert(!shows("Accept and pay"))
        // Resetting status recomposes the box. With required regulations the label becomes "Accept
        // and pay", and since no code was typed the event carries null.
        status = GatewayState()
        rule.onNodeWithText("Accept and pay").performClick()
        assertEquals(listOf(PayWithBlikEvent(gateway, null)), events)
    }

    @Test
    fun backOpenAndAcceptedPaymentClose() {
        show()
        rule.onNodeWithTag("blikInput").performTextInput("12")
        // The dispatcher is called on the UI thread. The three expected CloseEvents match the
        // three steps that follow: this back press with text in the field, isOpen switching to
        // true, and an AcceptedState status.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithTag("blikInput").assert(hasText(""))
        isOpen = true
        // Lets recomposition and its effects settle before the next change, so each change is seen
        // on its own.
        rule.waitForIdle()
        status = AcceptedState(null)
        rule.waitForIdle()
        assertEquals(listOf(CloseEvent, CloseEvent, CloseEvent), events)
    }

    @Test
    fun backIsLeftToOthersWithoutShowBack() {
        // With showBack false the box is expected to register no back handling, so the press
        // produces no event.
        show(showBack = false)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(emptyList<Any>(), events)
    }

    @Test
    fun sectionsAtTheirPositions() {
        show()
        assert(shows("Item TOP") && shows("Item MIDDLE") && shows("Item BOTTOM"))
        // onNode throws unless exactly one node matches, so the MIDDLE item's control is the only
        // toggleable node. The click is then checked through that item's accepted state.
        rule.onNode(isToggleable()).performClick()
        assert(((regs.get() as RegulationsUI).middleItems[0].accepted.value))
        rule.onNodeWithText("Fee: 1.00 PLN").performClick()
        assertEquals(listOf(GatewayDetailsEvent(gateway)), events)
        // Exactly one node carries the content description BLIK.
        rule.onAllNodesWithContentDescription("BLIK").assertCountEquals(1)
    }

    @Test
    fun forcedPayHidesRegulationsAndAMissingOneCanBeReloaded() {
        // The map is keyed by payment group, and reset() clears it after this test.
        GatewayConfig.forcePayIfGatewayCreated[APGatewayPaymentGroup.BLIK] = true
        show()
        assert(!shows("Item TOP") && !shows("Item MIDDLE") && !shows("Item BOTTOM"))
        // With regs replaced by a plain GatewayState, a "Show the regulations" link is expected,
        // and clicking it sends GatewaySelectedEvent again.
        regs = GatewayState()
        rule.onNodeWithText("Show the regulations").performClick()
        assertEquals(listOf(GatewaySelectedEvent(gateway)), events)
    }
}
