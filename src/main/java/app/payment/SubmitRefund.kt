/*
 * Builds a refund request for the entered card and sends it through whichever result callback is
 * set, keeping the loading flag raised for the duration and clearing the stored transaction id
 * afterwards.
 */
package app.payment

import app.config.GatewayConfig
import app.domain.DccEligibility
import app.transaction.TransactionIds
import eu.autopay.pay.sdk.model.APCardData
import eu.autopay.pay.sdk.model.APRecurringAction
import eu.autopay.pay.sdk.model.APTransactionData
import kotlinx.coroutines.flow.first

internal suspend fun PaymentViewModel.submitRefund(cardData: APCardData) {
    isLoading.emit(true)
    // Reuses the stored id only when it passes validation; otherwise a fresh id is generated.
    val tid = transactionId?.takeIf { TransactionIds.isValid(it) } ?: TransactionIds.newId()
    // Falls back to 0 when no gateway is selected.
    val gatewayId = gatewayState.value.getGateway()?.gatewayId ?: 0L
    val defaultTransactionData = APTransactionData(
        transactionAmount = amount,
        transactionId = tid,
        gatewayId = gatewayId,
        customParams = mapOf("RecurringAction" to APRecurringAction.INIT_WITH_REFUND.toString())
    )
    // onAltResult takes precedence and routes through the legacy service; when neither callback is
    // set, no refund is sent.
    val cb = onAltResult
    if (cb != null) refundServiceLegacy.value.refund(defaultTransactionData, cardData, DccEligibility.DCC_NOT_ELIGIBLE, null, GatewayConfig.getInstance().first())
        .let { cb(it) }
    else onResult?.let {
        refundService.value.refund(defaultTransactionData, cardData, DccEligibility.DCC_NOT_ELIGIBLE, null, GatewayConfig.getInstance().first()).let(it)
    }
    isLoading.emit(false)
    transactionId = null
}
