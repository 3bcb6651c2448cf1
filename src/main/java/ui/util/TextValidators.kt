/*
 * Checks of the card form's values. True means valid.
 */
package ui.util

import java.util.Calendar

object TextValidators {
    /** Sixteen digits that pass the Luhn check. */
    fun isValidCardNumber(text: String): Boolean {
        if (text.length != 16 || !text.all(Char::isDigit)) return false
        val sum = text.reversed().mapIndexed { i, c ->
            val d = c.digitToInt() * (if (i % 2 == 1) 2 else 1)
            if (d > 9) d - 9 else d
        }.sum()
        return sum % 10 == 0
    }

    /** Four digits MMYY with a month from 01 to 12, not before the current month. */
    fun isValidDate(text: String): Boolean {
        if (text.length != 4 || !text.all(Char::isDigit)) return false
        val month = text.take(2).toInt()
        val year = 2000 + text.takeLast(2).toInt()
        val now = Calendar.getInstance()
        return month in 1..12 &&
            year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
    }
}
