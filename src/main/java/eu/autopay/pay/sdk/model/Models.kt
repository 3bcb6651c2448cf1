/*
 * The SDK's public payment model: the gateway a payer picks, the card data the card form collects,
 * the transaction sent to the gateway and the result a refund hands to its callback.
 */
package eu.autopay.pay.sdk.model

import java.math.BigDecimal

data class APGateway(val gatewayId: Long)

enum class APGatewayPaymentGroup { BLIK }

/** Card details as the card form collects them: digits of the number, MMYY expiry, CVV. */
data class APCardData(val number: String, val holder: String, val expiry: String, val cvv: String)

enum class APRecurringAction { INIT_WITH_REFUND }

data class APTransactionData(
    val transactionAmount: BigDecimal,
    val transactionId: String,
    val gatewayId: Long,
    val customParams: Map<String, String> = emptyMap()
)

/** What the gateway answered to a refund. */
sealed interface APRefundResult {
    data class Success(val transactionId: String) : APRefundResult
    data class Failure(val reason: String) : APRefundResult
}
