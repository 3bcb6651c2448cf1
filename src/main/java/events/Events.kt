/*
 * Events that the payment views send to the view model.
 */
package events

import eu.autopay.pay.sdk.model.APGateway

object CloseEvent

data class GatewaySelectedEvent(val gateway: APGateway)

data class GatewaysSelectedEvent(val gateways: List<APGateway>)

data class GatewayDetailsEvent(val gateway: APGateway)

data class PayWithBlikEvent(val gateway: APGateway, val code: String?)
