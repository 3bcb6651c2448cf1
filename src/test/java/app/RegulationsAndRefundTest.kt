/*
 * Checks two things: how domain regulations become the screen's RegulationsUI, and how a refund
 * travels from PaymentViewModel.submitRefund to a stub gateway and back to the callbacks. Each
 * test instance starts its own stub and makes its url the shared GatewayConfig. Regulation checks
 * cover the split by position, the skip rules, required acceptance and the acceptance params.
 * Refund checks look at what the stub received and what the callbacks were given. GatewayConfig's
 * switches live in its companion, so teardown has to reset them.
 */
package app

import app.config.GatewayConfig
import app.domain.RegulationGroupDomain
import app.domain.RegulationItemDomain
import app.domain.RegulationPositionDomain
import app.domain.RegulationsDomain
import app.domain.ServiceModelDomain
import app.payment.PaymentViewModel
import app.payment.submitRefund
import app.regulations.RegulationsUI
import app.transaction.TransactionIds
import common.AcceptedState
import eu.autopay.pay.sdk.model.APCardData
import eu.autopay.pay.sdk.model.APGateway
import eu.autopay.pay.sdk.model.APGatewayPaymentGroup
import eu.autopay.pay.sdk.model.APRefundResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubGateway

class RegulationsAndRefundTest {
    /**
     * JUnit builds a new instance for each test, so every test posts to a fresh stub.
     */
    private val gateway = StubGateway().also { GatewayConfig.setInstance(GatewayConfig(it.url)) }
    private val card = APCardData("4111111111111111", "Jan Kowalski", "1230", "123")

    @After
    fun stop() {
        gateway.close()
        // regulationsDisabled outlives the test instance. Without this clear, the BLIK switch set
        // in the acceptance test would carry into later tests.
        GatewayConfig.regulationsDisabled.clear()
    }

    /**
     * Group ids count from 1 in argument order and the type doubles as the name, so the second
     * group gets id 2, which the RECURRING id check relies on.
     */
    private fun regulations(model: ServiceModelDomain, vararg groups: Pair<String, List<RegulationItemDomain>>) =
        RegulationsUI(RegulationsDomain("s", "m", 509, "en", model,
            groups.mapIndexed { i, (type, items) -> RegulationGroupDomain(i + 1L, type, type, items) }))

    /**
     * Content is the position's name and the id is its ordinal, so assertions can read positions
     * back from content.
     */
    private fun item(position: RegulationPositionDomain, required: Boolean = false, acceptance: Boolean = false) =
        RegulationItemDomain(position.ordinal.toLong(), position.name, position, required, acceptance)

    @Test
    fun regulationsAreMappedAndSplitByPosition() {
        // One item per domain position. Only ordinal 2, MIDDLE, asks for acceptance, and it comes
        // first in middleItems, which is why middleItems[0] is the one ticked.
        val ui = regulations(ServiceModelDomain.MERCHANT,
            "DEFAULT" to RegulationPositionDomain.entries.map { item(it, acceptance = it.ordinal == 2) })
        assertEquals(listOf("TOP"), ui.topItems.map { it.content })
        assertEquals(listOf("MIDDLE", "ABOVE_BUTTON"), ui.middleItems.map { it.content })
        assertEquals(listOf("BOTTOM", "FOOTER"), ui.bottomItems.map { it.content })
        assertFalse(ui.isPayer())
        assertTrue(ui.canBeSkipped)
        assertFalse(ui.allRequiredAccepted())
        ui.middleItems[0].accepted.value = true
        assertTrue(ui.allRequiredAccepted())
        // A payer with a required item cannot skip, while a payer with no groups at all can.
        val payer = regulations(ServiceModelDomain.PAYER, "DEFAULT" to listOf(item(RegulationPositionDomain.TOP, required = true)))
        assertTrue(payer.isPayer())
        assertFalse(payer.canBeSkipped)
        assertTrue(regulations(ServiceModelDomain.PAYER).canBeSkipped)
    }

    @Test
    fun acceptanceParamsCoverDefaultAndRecurringUnlessDisabled() {
        // Only the DEFAULT and RECURRING groups yield params, three keys each (ID, State, Time)
        // under a Default or Recurring prefix. OTHER adds none.
        val ui = regulations(ServiceModelDomain.PAYER, "DEFAULT" to emptyList(), "RECURRING" to emptyList(), "OTHER" to emptyList())
        val params = ui.getAcceptanceParams(APGatewayPaymentGroup.BLIK)
        assertEquals(setOf("Default", "Recurring").flatMap { k -> listOf("ID", "State", "Time").map { "${k}RegulationAcceptance$it" } }.toSet(), params.keys)
        assertEquals("2", params["RecurringRegulationAcceptanceID"])
        assertEquals("ACCEPTED", params["DefaultRegulationAcceptanceState"])
        GatewayConfig.regulationsDisabled[APGatewayPaymentGroup.BLIK] = true
        assertEquals(emptyMap<String, String>(), ui.getAcceptanceParams(APGatewayPaymentGroup.BLIK))
    }

    @Test
    fun refundGoesToTheGatewayAndItsAnswerToOnResult() = runBlocking {
        // The callback records isLoading while it runs. This shows loading is on during delivery,
        // and the checks after it show loading off and the transaction id cleared once done.
        val model = PaymentViewModel()
        var loadingDuring = false
        var result: APRefundResult? = null
        model.onResult = { loadingDuring = model.isLoading.value; result = it }
        model.transactionId = "order42"
        model.gatewayState.value = AcceptedState(APGateway(509))
        model.submitRefund(card)
        assertEquals(APRefundResult.Success("order42"), result)
        assertEquals("509", gateway.received[0]["GatewayID"])
        assertEquals("INIT_WITH_REFUND", gateway.received[0]["RecurringAction"])
        assertTrue(loadingDuring)
        assertFalse(model.isLoading.value)
        assertNull(model.transactionId)
    }

    @Test
    fun refundRulesForIdsGatewayCallbacksAndFailures() = runBlocking {
        val model = PaymentViewModel()
        // A fresh model with no id, gateway or callbacks posts nothing.
        model.submitRefund(card)
        assertTrue(gateway.received.isEmpty())
        val results = mutableListOf<Any>()
        model.onResult = { results += "result" }
        model.onAltResult = { results += it }
        // Three checks follow. An invalid id is replaced by a new valid one. A state holding no
        // gateway sends GatewayID 0. The failure for the empty CVV reaches only onAltResult, and
        // onResult never runs.
        model.transactionId = "not valid!"
        model.submitRefund(card.copy(cvv = ""))
        val sentId = gateway.received[0]["OrderID"]!!
        assertNotEquals("not valid!", sentId)
        assertTrue(TransactionIds.isValid(sentId))
        assertEquals("0", gateway.received[0]["GatewayID"])
        assertEquals(listOf<Any>(APRefundResult.Failure("missing CVV")), results)
    }
}
