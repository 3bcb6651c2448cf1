/*
 * Sends a card refund to the gateway at the configured address as a form POST, and returns what
 * the gateway answered: a form-encoded status with the transaction id or a failure reason.
 */
package app.payment

import app.config.GatewayConfig
import app.domain.DccEligibility
import eu.autopay.pay.sdk.model.APCardData
import eu.autopay.pay.sdk.model.APRefundResult
import eu.autopay.pay.sdk.model.APTransactionData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Holds no state, so one instance can serve many refunds; each call builds its own request body
 * and its own connection.
 */
class CardRefundService {
    /**
     * Runs on the IO dispatcher so the blocking connection calls stay off the caller's thread. An
     * IOException comes back as a Failure carrying the exception's text instead of being thrown.
     */
    suspend fun refund(
        transactionData: APTransactionData,
        cardData: APCardData,
        dccEligibility: DccEligibility,
        acceptanceParams: Map<String, String>?,
        config: GatewayConfig
    ): APRefundResult = withContext(Dispatchers.IO) {
        // Map.plus lets the right-hand map win on a shared key, so a customParams or acceptance
        // entry named, say, "Amount" replaces the card field. A null acceptanceParams adds
        // nothing.
        val params = mapOf(
            "OrderID" to transactionData.transactionId,
            "Amount" to transactionData.transactionAmount.toPlainString(),
            "GatewayID" to transactionData.gatewayId.toString(),
            "CardNumber" to cardData.number,
            "CardHolder" to cardData.holder,
            "ExpiryDate" to cardData.expiry,
            "CVV" to cardData.cvv,
            "DccEligibility" to dccEligibility.name
        ) + transactionData.customParams + acceptanceParams.orEmpty()
        // Each key and value is form-encoded as UTF-8, so a holder "A B" goes out as
        // "CardHolder=A+B". The result is pure ASCII, so the default charset used by toByteArray
        // below does not change it.
        val body = params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        try {
            val connection = URL(config.gatewayUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body.toByteArray()) }
            // For codes of 400 and above, inputStream throws, so the body is read from errorStream
            // and parsed the same way.
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            // Each pair splits at its first '='. A pair with no '=' becomes its own key and value,
            // because substringAfter returns the whole string when the delimiter is missing. With
            // a repeated key, associate keeps the last one.
            val answer = stream.bufferedReader().use { it.readText() }.split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val orderId = answer["OrderID"]
            // Success needs both Status SUCCESS and an OrderID. Otherwise the gateway's Reason
            // becomes the failure text, or else the status code, as in "HTTP 500".
            if (answer["Status"] == "SUCCESS" && orderId != null) APRefundResult.Success(orderId)
            else APRefundResult.Failure(answer["Reason"] ?: "HTTP ${connection.responseCode}")
        } catch (e: IOException) {
            APRefundResult.Failure(e.toString())
        }
    }
}
