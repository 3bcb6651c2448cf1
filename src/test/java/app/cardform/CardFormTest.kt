/*
 * Drives CardFormBox and TextInput under Robolectric through a Compose rule. The five field values
 * live in a snapshot state list, and show feeds each change event back into it the way a caller of
 * onTextFieldChange would, so the form recomposes with what it sent. events records every event in
 * order. forceError is snapshot state that the content lambda reads, so setting it recomposes the
 * form with forced number validation. Assertions look at the shown text, focus, semantics and
 * toasts of nodes found by test tag, text or content description.
 */
package app.cardform

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.input.TextFieldValue
import app.regulations.CardNumberChanged
import app.regulations.CvvChanged
import app.regulations.DateChanged
import app.regulations.NameChanged
import app.regulations.SurnameChanged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ui.common.ActionIcon
import ui.common.TextInput

@RunWith(RobolectricTestRunner::class)
class CardFormTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val events = mutableListOf<BaseCardInputChanged>()
    /**
     * Index order is number, name, surname, date, CVV, which matches CardFormBox's value arguments
     * and the when in show.
     */
    private val values = mutableStateListOf(*Array(5) { TextFieldValue() })
    private var forceError by mutableStateOf(false)

    private fun show(adapter: NfcAdapter? = null, intent: PendingIntent? = null, onOcr: (PendingIntent) -> Unit = {}) =
        rule.setContent {
            CardFormBox(adapter, values[0], values[1], values[2], values[3], values[4], intent,
                onTextFieldChange = {
                    events += it
                    when (it) {
                        is CardNumberChanged -> values[0] = it.cardNumber
                        is NameChanged -> values[1] = it.ownerName
                        is SurnameChanged -> values[2] = it.ownerLastName
                        is DateChanged -> values[3] = it.date
                        is CvvChanged -> values[4] = it.cvv
                    }
                }, openOcr = onOcr, forceNumberError = forceError)
        }

    /**
     * True when at least one node shows this exact text. Used to check whether an error message is
     * on screen.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun typedValuesAreCleanedSentAndShownMasked() {
        show()
        // Events end up with exactly one CardNumberChanged, so the dashed input sends nothing and
        // only the plain sixteen digits become the value.
        rule.onNodeWithTag("cardNumber").performTextInput("4111-111111111111")
        rule.onNodeWithTag("cardNumber").performTextInput("4111111111111111")
        rule.onNodeWithTag("ownerName").performTextInput("Jo2  hn")
        rule.onNodeWithTag("ownerSurname").performTextInput("Nowak")
        rule.onNodeWithTag("cardDate").performTextInput("1230")
        rule.onNodeWithTag("cardCvv").performTextInput("12a")
        rule.mainClock.advanceTimeBy(200)
        // The digit in the name is dropped and the double space shrinks to one. The letter in the
        // CVV is dropped.
        assertEquals(listOf("4111111111111111", "Jo hn", "Nowak", "1230", "12"), values.map { it.text })
        assertEquals(listOf(CardNumberChanged::class, NameChanged::class, SurnameChanged::class, DateChanged::class, CvvChanged::class),
            events.map { it::class })
        // The number is shown in groups of four and the date as MM/YY, while the values keep the
        // raw digits.
        rule.onNodeWithTag("cardNumber").assert(hasText("4111 1111 1111 1111"))
        rule.onNodeWithTag("cardDate").assert(hasText("12/30"))
        rule.onNodeWithTag("cardCvv").assertIsNotFocused()
    }

    @Test
    fun forcedValidationMarksInvalidFieldsOnlyAndBlurAndEditFollow() {
        // The number passes the Luhn sum (total 30) and the date fails its check. So when
        // forceError turns on, every error but the number's appears.
        values[0] = TextFieldValue("4111111111111111")
        values[3] = TextFieldValue("0120")
        show()
        forceError = true
        rule.waitForIdle()
        assert(!shows("Enter a valid card number"))
        assert(shows("Enter a valid expiry date") && shows("Enter the card holder's first name"))
        assert(shows("Enter the card holder's last name") && shows("Enter the three-digit CVV"))
        // An edit hides the date error. Clicking the name field takes focus from the date and
        // brings the error back.
        rule.onNodeWithTag("cardDate").performTextInput("5")
        assert(!shows("Enter a valid expiry date"))
        rule.onNodeWithTag("ownerName").performClick()
        assert(shows("Enter a valid expiry date"))
    }

    @Test
    fun cameraAndNfcIcons() {
        // The intent's presence makes the camera icon appear. The test needs only its identity,
        // which assertSame checks.
        val intent = PendingIntent.getActivity(rule.activity, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        var opened: PendingIntent? = null
        // The NFC feature is declared on the shadow package manager before the adapter is looked
        // up.
        val nfc = shadowOf(rule.activity.packageManager).run {
            setSystemFeature("android.hardware.nfc", true)
            NfcAdapter.getDefaultAdapter(rule.activity)
        }
        // With NFC off, a click on the NFC icon only shows a toast.
        shadowOf(nfc).setEnabled(false)
        values[0] = TextFieldValue("4111")
        show(nfc, intent) { opened = it }
        rule.onAllNodesWithContentDescription("Scan the card with the camera")[0].performClick()
        assertSame(intent, opened)
        rule.onAllNodesWithContentDescription("Read the card by NFC")[0].performClick()
        assertEquals("NFC is switched off", ShadowToast.getTextOfLatestToast())
        shadowOf(nfc).setEnabled(true)
        // With NFC on, the click ends in the read-error popup. The number (set to "4111" above)
        // and the date each get one empty change event, in that order, their errors show, and OK
        // closes the popup.
        rule.onAllNodesWithContentDescription("Read the card by NFC")[0].performClick()
        rule.onNodeWithText("OK").assertExists()
        assertEquals(listOf("", ""), events.map { (it as? CardNumberChanged)?.cardNumber?.text ?: (it as DateChanged).date.text })
        assert(shows("Enter a valid card number") && shows("Enter a valid expiry date"))
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("OK").assertDoesNotExist()
    }

    @Test
    fun noIconsWithoutIntentOrAdapter() {
        // With neither an intent nor an adapter, neither icon is drawn.
        show()
        rule.onAllNodesWithContentDescription("Scan the card with the camera").assertCountEquals(0)
        rule.onAllNodesWithContentDescription("Read the card by NFC").assertCountEquals(0)
    }

    @Test
    fun textInputShowsLabelPlaceholderErrorIconsAndDescribesItself() {
        var value by mutableStateOf(TextFieldValue())
        var clicks = 0
        rule.setContent {
            Column {
                TextInput(value, label = "Code", onValueChange = { value = it }, placeholder = "PIN", errorText = "Wrong",
                    trailingIcons = listOf(ActionIcon(ColorPainter(Color.Red), "Clear") { clicks++ }), describe = true, testTag = "in")
                TextInput(TextFieldValue(), onValueChange = {}, placeholder = "Hint")
                TextInput(TextFieldValue("x"), onValueChange = {}, enabled = false, testTag = "off")
            }
        }
        assert(shows("Code") && shows("Wrong"))
        // A node carrying Password semantics must be present.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).assertExists()
        // Focus is checked without any click on the field.
        rule.onNodeWithTag("in").assertIsFocused()
        // The labelled input's placeholder is not exposed as a content description, while the
        // unlabelled input's "Hint" is.
        rule.onAllNodesWithContentDescription("PIN").assertCountEquals(0)
        rule.onNodeWithContentDescription("Hint").assertExists()
        rule.onNodeWithContentDescription("Clear").performClick()
        assertEquals(1, clicks)
        rule.onNodeWithTag("in").performTextInput("1234")
        // With describe set, after typing 1234 the node's text names the field, its placeholder
        // and a count of four characters, not the digits.
        rule.onNodeWithTag("in").assert(hasText("Text field PIN 4 characters"))
        rule.onNodeWithTag("off").assertIsNotEnabled()
    }
}
