/*
 * Plain JVM tests of the input rules: the BLIK mask formatter and the card number and expiry date
 * validators.
 */
package ui

import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ui.util.BlikMaskFormatter
import ui.util.TextValidators
import java.util.Calendar

class RulesTest {
    @Test
    fun maskLaysDigitsIntoSlotsAndMapsOffsetsBothWays() {
        // With mask "##/##" and input "123", digits fill the # slots, giving "12/3". Original
        // offset 2 maps to 3, and transformed offsets 2 and 3 both map back to 2.
        val shown = BlikMaskFormatter("##/##").filter(AnnotatedString("123"))
        assertEquals("12/3", shown.text.text)
        assertEquals(listOf(0, 1, 3, 4), (0..3).map { shown.offsetMapping.originalToTransformed(it) })
        assertEquals(listOf(0, 1, 2, 2, 3), (0..4).map { shown.offsetMapping.transformedToOriginal(it) })
        // Two digits stop before the separator, so no trailing slash is shown.
        assertEquals("12", BlikMaskFormatter("##/##").filter(AnnotatedString("12")).text.text)
        assertEquals("", BlikMaskFormatter("### ###").filter(AnnotatedString("")).text.text)
    }

    @Test
    fun cardNumberNeedsSixteenDigitsPassingLuhn() {
        assertTrue(TextValidators.isValidCardNumber("4111111111111111"))
        assertFalse(TextValidators.isValidCardNumber("4111111111111112"))
        assertFalse(TextValidators.isValidCardNumber("411111111111111"))
        assertFalse(TextValidators.isValidCardNumber("41111111111111a1"))
    }

    @Test
    fun dateNeedsAMonthAndNoPastMonth() {
        val now = Calendar.getInstance()
        // Calendar months count from 0, hence the +1. The year is cut to two digits to match the
        // MMYY input.
        val month = now.get(Calendar.MONTH) + 1
        val year = now.get(Calendar.YEAR) % 100
        assertTrue(TextValidators.isValidDate("%02d%02d".format(month, year)))
        // Before January, the previous month is December of the year before.
        val past = if (month == 1) "12%02d".format(year - 1) else "%02d%02d".format(month - 1, year)
        assertFalse(TextValidators.isValidDate(past))
        // Next year's date is used, so months 00 and 13 fail only on the month range.
        assertFalse(TextValidators.isValidDate("00%02d".format(year + 1)))
        assertFalse(TextValidators.isValidDate("13%02d".format(year + 1)))
        assertFalse(TextValidators.isValidDate("123"))
    }
}
