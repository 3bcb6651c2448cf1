/*
 * What the payment screen knows of one part of a gateway (regulations, fee, payment status): a
 * plain GatewayState is the state before anything arrived; the subclasses tell what the value means.
 */
package common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.input.TextFieldValue
import eu.autopay.pay.sdk.model.APGateway

open class GatewayState(private val value: Any? = null) {
    fun get(): Any? = value

    fun getGateway(): APGateway? = value as? APGateway
}

/** The value arrived and was accepted. */
class AcceptedState(value: Any?) : GatewayState(value)

/** A payment was sent and its result is awaited. */
object PaymentPendingState : GatewayState()

/** The BLIK code being entered, kept across recreation. */
@Composable
fun BlikStateHolder(): MutableState<TextFieldValue> =
    rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue()) }
