/*
 * Transaction ids sent to the gateway: one to 32 letters or digits.
 */
package app.transaction

import java.util.UUID

object TransactionIds {
    private val format = Regex("[0-9A-Za-z]{1,32}")

    fun isValid(id: String): Boolean = format.matches(id)

    fun newId(): String = UUID.randomUUID().toString().replace("-", "")
}
