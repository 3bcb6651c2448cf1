/*
 * Shows raw digits through a mask such as "### ###": each '#' takes the next character, other mask
 * characters are shown between them, and nothing of the mask is shown past the last character.
 */
package ui.util

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class BlikMaskFormatter(private val mask: String) : VisualTransformation {
    private val slots = mask.indices.filter { mask[it] == '#' }

    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text.take(slots.size)
        var next = 0
        val shown = if (raw.isEmpty()) "" else mask.substring(0, slots[raw.length - 1] + 1)
            .map { if (it == '#') raw[next++] else it }.joinToString("")
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                if (offset < raw.length) slots[offset] else shown.length

            override fun transformedToOriginal(offset: Int): Int =
                slots.count { it < offset }.coerceAtMost(raw.length)
        }
        return TransformedText(AnnotatedString(shown), mapping)
    }
}
