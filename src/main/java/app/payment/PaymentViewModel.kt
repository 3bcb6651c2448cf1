/*
 * Holds the payment screen's state and the services that send its requests to the gateway.
 */
package app.payment

import androidx.lifecycle.ViewModel
import common.GatewayState
import eu.autopay.pay.sdk.model.APRefundResult
import kotlinx.coroutines.flow.MutableStateFlow
import java.math.BigDecimal

class PaymentViewModel : ViewModel() {
    val isLoading = MutableStateFlow(false)
    var transactionId: String? = null
    val gatewayState = MutableStateFlow(GatewayState())
    var amount: BigDecimal = BigDecimal.ZERO
    var onResult: ((APRefundResult) -> Unit)? = null
    var onAltResult: ((APRefundResult) -> Unit)? = null
    val refundService = lazy { CardRefundService() }
    val refundServiceLegacy = lazy { CardRefundService() }
}
