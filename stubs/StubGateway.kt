/*
 * STAND-IN for the payment gateway, which can't be had here: a small in-process HTTP server on a
 * free loopback port, started by the tests and the example. It answers each refund from the request
 * it got: success with the OrderID it received, or a failure naming the first missing field.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder

class StubGateway : AutoCloseable {
    private val required = listOf("OrderID", "Amount", "GatewayID", "CardNumber", "CardHolder", "ExpiryDate", "CVV")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The fields of each request, in the order they came. */
    val received = mutableListOf<Map<String, String>>()

    /** The address to put in GatewayConfig. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/refund"

    init {
        server.createContext("/refund") { exchange ->
            val fields = exchange.requestBody.bufferedReader().readText().split("&").filter { it.isNotEmpty() }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            received += fields
            val missing = required.firstOrNull { fields[it].isNullOrBlank() }
            val answer = if (missing == null) "Status=SUCCESS&OrderID=" + URLEncoder.encode(fields["OrderID"], "UTF-8")
            else "Status=FAILURE&Reason=" + URLEncoder.encode("missing $missing", "UTF-8")
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(if (missing == null) 200 else 400, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
