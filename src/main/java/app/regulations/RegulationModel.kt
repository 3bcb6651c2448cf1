/*
 * The screen's regulations model: groups of items placed at a screen position, each item keeping
 * its acceptance in Compose state, and the card form's change events.
 */
package app.regulations

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import app.cardform.BaseCardInputChanged

enum class ServiceModel { PAYER, MERCHANT }

enum class RegulationPosition { TOP, MIDDLE, BOTTOM }

data class RegulationGroup(
    val id: Long,
    val type: String,
    val name: String,
    val items: List<RegulationItem>
)

data class RegulationItem(
    val id: Long,
    val content: String,
    val position: RegulationPosition,
    val isRequired: Boolean,
    val requiresAcceptance: Boolean
) {
    val accepted: MutableState<Boolean> = mutableStateOf(false)
}

data class CardNumberChanged(val cardNumber: TextFieldValue) : BaseCardInputChanged
data class NameChanged(val ownerName: TextFieldValue) : BaseCardInputChanged
data class SurnameChanged(val ownerLastName: TextFieldValue) : BaseCardInputChanged
data class DateChanged(val date: TextFieldValue) : BaseCardInputChanged
data class CvvChanged(val cvv: TextFieldValue) : BaseCardInputChanged
