/*
 * The example: a merchant app's screen with the SDK's card form, a refund of the entered card
 * against the stand-in gateway (stubs/StubGateway.kt), and the BLIK box, whose events are printed.
 * ExampleTest starts it under Robolectric (see README).
 */
package example

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import app.cardform.CardFormBox
import app.config.GatewayConfig
import app.payment.PaymentViewModel
import app.payment.submitRefund
import app.regulations.CardNumberChanged
import app.regulations.CvvChanged
import app.regulations.DateChanged
import app.regulations.NameChanged
import app.regulations.RegulationGroup
import app.regulations.RegulationItem
import app.regulations.RegulationPosition
import app.regulations.RegulationsUI
import app.regulations.ServiceModel
import app.regulations.SurnameChanged
import blik.BlikGatewayBox
import common.AcceptedState
import common.GatewayState
import eu.autopay.pay.sdk.model.APCardData
import eu.autopay.pay.sdk.model.APGateway
import kotlinx.coroutines.launch
import stubs.StubGateway
import java.math.BigDecimal

/**
 * Shows the card form, a Refund button and the BLIK box in one scrolling column, with the refund
 * wired to one PaymentViewModel.
 */
class ExampleActivity : ComponentActivity() {
    private val viewModel: PaymentViewModel by viewModels()
    /**
     * Its HTTP server starts on a free loopback port as soon as the activity is constructed, and
     * onDestroy stops it.
     */
    private val gatewayServer = StubGateway()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any refund, because this config instance carries the local server's
        // refund URL.
        GatewayConfig.setInstance(GatewayConfig(gatewayServer.url))
        val gateway = APGateway(509)
        // Set before the content is composed, so the view model already holds an amount and an
        // accepted gateway when Refund is first pressed.
        viewModel.amount = BigDecimal("12.50")
        viewModel.gatewayState.value = AcceptedState(gateway)
        // A PendingIntent that reopens this same activity. FLAG_IMMUTABLE is set because recent
        // Android versions require an explicit mutability flag.
        val ocrIntent = PendingIntent.getActivity(this, 0, Intent(this, javaClass), PendingIntent.FLAG_IMMUTABLE)
        // Holds one required MIDDLE item and one optional BOTTOM item.
        val regulations = RegulationsUI(
            "service", "message", gateway.gatewayId, "en", ServiceModel.PAYER, listOf(
                RegulationGroup(1, "DEFAULT", "Terms", listOf(
                    RegulationItem(11, "I accept the terms of the payment service", RegulationPosition.MIDDLE, true, true),
                    RegulationItem(12, "The payment is processed by the gateway", RegulationPosition.BOTTOM, false, false)
                ))
            )
        )
        setContent {
            // The card fields live here and change only when CardFormBox reports an edit through
            // onTextFieldChange, whose when picks the field by event type.
            var number by remember { mutableStateOf(TextFieldValue()) }
            var name by remember { mutableStateOf(TextFieldValue()) }
            var surname by remember { mutableStateOf(TextFieldValue()) }
            var date by remember { mutableStateOf(TextFieldValue()) }
            var cvv by remember { mutableStateOf(TextFieldValue()) }
            var result by remember { mutableStateOf("") }
            // This scope is tied to the composition, so a refund still running is cancelled when
            // the content leaves.
            val scope = rememberCoroutineScope()
            Column(Modifier.verticalScroll(rememberScrollState())) {
                CardFormBox(
                    NfcAdapter.getDefaultAdapter(this@ExampleActivity), number, name, surname, date, cvv, ocrIntent,
                    onTextFieldChange = {
                        when (it) {
                            is CardNumberChanged -> number = it.cardNumber
                            is NameChanged -> name = it.ownerName
                            is SurnameChanged -> surname = it.ownerLastName
                            is DateChanged -> date = it.date
                            is CvvChanged -> cvv = it.cvv
                        }
                    },
                    openOcr = { println("Open the camera with $it") }
                )
                // onResult is reset on each press before the refund starts and writes the result's
                // string form into result, which the Text below shows. The holder name joins name
                // and surname with a space and is trimmed, so an empty surname leaves no trailing
                // space.
                Button(onClick = {
                    viewModel.onResult = { result = it.toString() }
                    val card = APCardData(number.text, "${name.text} ${surname.text}".trim(), date.text, cvv.text)
                    scope.launch { viewModel.submitRefund(card) }
                }) { Text("Refund") }
                Text(result)
                // BLIK events are only printed. Status, open flag and loading are fixed values, so
                // nothing outside the box changes its state.
                BlikGatewayBox(
                    active = true,
                    gateway = gateway,
                    callViewModel = { println("BLIK event: $it") },
                    regulations = AcceptedState(regulations),
                    customerFee = AcceptedState("0.00 PLN"),
                    paymentStatus = GatewayState(),
                    isOpen = false,
                    isLoading = false
                )
            }
        }
    }

    /**
     * The server is stopped before the superclass teardown runs.
     */
    override fun onDestroy() {
        gatewayServer.close()
        super.onDestroy()
    }
}
