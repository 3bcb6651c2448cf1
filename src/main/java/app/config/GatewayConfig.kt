/*
 * The merchant's settings for the gateway: its address, set by the app that hosts the SDK, and
 * per-payment-group switches.
 */
package app.config

import eu.autopay.pay.sdk.model.APGatewayPaymentGroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull

data class GatewayConfig(val gatewayUrl: String) {
    companion object {
        private val current = MutableStateFlow<GatewayConfig?>(null)

        /** Groups whose regulation acceptance is not sent with the payment. */
        val regulationsDisabled = mutableMapOf<APGatewayPaymentGroup, Boolean>()

        /** Groups that pay as soon as the gateway is created, without the regulations step. */
        val forcePayIfGatewayCreated = mutableMapOf<APGatewayPaymentGroup, Boolean>()

        /** The current config; a collector waits until the host app has set one. */
        fun getInstance(): Flow<GatewayConfig> = current.filterNotNull()

        fun setInstance(config: GatewayConfig) {
            current.value = config
        }
    }
}
