/*
 * Renders the BLIK payment option as a collapsible box. A header selects the gateway, and while
 * the box is active it also shows a six-digit code field, regulations, fee information and a pay
 * button. BlikGatewayBox reads a per-group config flag and hands everything to BlikGatewayContent,
 * which turns user actions into events passed to callViewModel (close, select, details, pay).
 * Regulations, fee and payment status arrive as GatewayState values and are only read, except that
 * a pay press sets the regulations' accepted flag. The code text, a submit flag and focus flags
 * are local, and resetState clears them whenever the box closes or a payment is accepted.
 */
package blik

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign

import eu.autopay.pay.sdk.R
import eu.autopay.pay.sdk.model.APGateway
import eu.autopay.pay.sdk.model.APGatewayPaymentGroup

import ui.common.BlikFooter
import ui.common.FeeSection
import ui.common.GatewayGroupHeader
import components.GatewayRegulationsSection
import ui.common.PayButton
import ui.common.RegulationsSection
import ui.common.TextInput

import events.CloseEvent
import events.GatewayDetailsEvent
import events.GatewaySelectedEvent
import events.GatewaysSelectedEvent
import events.PayWithBlikEvent

import app.regulations.RegulationPosition
import app.regulations.RegulationsUI

import layout.AutoFocusHelper
import layout.Dimens

import common.AcceptedState
import ui.util.AppTheme
import ui.util.BlikMaskFormatter
import common.BlikStateHolder
import common.GatewayState
import common.PaymentPendingState

import app.config.GatewayConfig

@Composable
fun BlikGatewayBox(
    active: Boolean,
    gateway: APGateway,
    callViewModel: (Any) -> Unit,
    regulations: GatewayState,
    customerFee: GatewayState,
    paymentStatus: GatewayState,
    isOpen: Boolean,
    isLoading: Boolean,
    showBack: Boolean = true,
    errorRes: Int? = null
) {
    // Falls back to false when the BLIK group has no entry, so regulations must then be accepted
    // before paying.
    val apForcePayIfGatewayCreated: Boolean =
        GatewayConfig.forcePayIfGatewayCreated[APGatewayPaymentGroup.BLIK] ?: false
    // Arguments are passed positionally, in a different order from this function's own parameters,
    // so any change must follow BlikGatewayContent's signature.
    BlikGatewayContent(
        active,
        gateway,
        regulations,
        customerFee,
        paymentStatus,
        showBack,
        apForcePayIfGatewayCreated,
        callViewModel,
        isOpen,
        errorRes,
        isLoading
    )
}

@Composable
fun BlikGatewayContent(
    active: Boolean,
    gateway: APGateway,
    regulations: GatewayState,
    customerFee: GatewayState,
    paymentStatus: GatewayState,
    showBack: Boolean,
    apForcePayIfGatewayCreated: Boolean,
    callViewModel: (Any) -> Unit,
    isOpen: Boolean = false,
    errorRes: Int? = null,
    isLoading: Boolean = false
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Holds the entered code; every read and write of the code below goes through codeState.value.
    val codeState = BlikStateHolder()
    Column(modifier = Modifier.testTag("blikBox")) {
        // Kept with rememberSaveable, unlike the blur flag below. It becomes true on IME Done or a
        // pay press and gates the error message.
        val hasTouched = rememberSaveable { mutableStateOf(false) }
        // Stays false until the field's first focus callback, so that first event is not counted
        // as real focus tracking.
        val hasBeenBlurred = remember { mutableStateOf(false) }
        // Clears the code and both flags. It runs before every CloseEvent so a reopened box starts
        // empty and shows no error.
        val resetState: () -> Unit = {
            codeState.value = TextFieldValue("")
            hasTouched.value = false
            hasBeenBlurred.value = false
        }
        // Close handling and the top regulations exist only while the box is expanded.
        if (active) {
            // Back closes the box only when showBack is true; otherwise this handler is disabled
            // and back goes to outer handlers.
            BackHandler(enabled = showBack) {
                resetState()
                callViewModel(CloseEvent)
            }
            // Runs on the first composition and on every change of isOpen; a true value resets the
            // input and closes the box.
            LaunchedEffect(isOpen) {
                if (isOpen) {
                    resetState()
                    callViewModel(CloseEvent)
                }
            }
            // Keyed on the status object, so it reruns for each new status. Reaching AcceptedState
            // clears the input and closes the box.
            LaunchedEffect(paymentStatus) {
                if (paymentStatus is AcceptedState) {
                    resetState()
                    callViewModel(CloseEvent)
                }
            }
            // When payment is forced once the gateway exists, neither the top nor the bottom
            // regulations are shown.
            if (!apForcePayIfGatewayCreated) {
                (regulations.get() as RegulationsUI?)?.let {
                    RegulationsSection(
                        it,
                        RegulationPosition.TOP,
                        PaddingValues(top = Dimens.sectionPadding)
                    )
                }
            }
        }
        // The header is drawn in both states. Selecting it sends the single-gateway list first,
        // then the gateway itself.
        GatewayGroupHeader(
            active,
            R.drawable.ic_gateway_group_blik,
            R.string.gateway_group_blik,
            onSelected = {
                callViewModel(GatewaysSelectedEvent(listOf(gateway)))
                callViewModel(GatewaySelectedEvent(gateway))
            }
        )
        if (active) {
            // Only digits are counted, so the mask's space is ignored: "123 456" is valid and
            // "12345" is not.
            val codeValid = codeState.value.text.filter { it.isDigit() }.length == 6
            AutoFocusHelper.SpaceBeforeContent()
            // While loading, the instruction text and code field are hidden, and payEnabled below
            // no longer needs a valid code.
            if (!isLoading) {
                val isFocused = remember { mutableStateOf(false) }
                val blikError = stringResource(R.string.payment_blik_error)
                // When errorRes is given, it replaces the usual instruction text.
                Text(
                    text = stringResource(errorRes ?: R.string.payment_blik_content),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    style = AppTheme.current().typography.labelMedium()
                )
                AutoFocusHelper.SpaceBeforeInput()
                TextInput(
                    value = codeState.value,
                    // The first focus event only marks the field as initialised
                    modifier = Modifier.onFocusChanged { state: FocusState ->
                        if (hasBeenBlurred.value) isFocused.value = state.isFocused
                        else hasBeenBlurred.value = true
                    },
                    onValueChange = { newValue: TextFieldValue ->
                        val digits = newValue.text.filter { it.isDigit() }
                        if (digits.length <= 6) {
                            // Non-digits are stripped, and input with more than six digits is
                            // ignored, leaving the previous value. For example, pasting "12-34-56"
                            // stores "123456".
                            codeState.value = TextFieldValue(digits, newValue.selection)
                            // A complete code hides the keyboard and drops focus at once, so the
                            // user can go straight to the pay button.
                            if (digits.length == 6) {
                                keyboardController?.hide()
                                focusManager.clearFocus(force = true)
                            }
                        }
                    },
                    visualTransformation = BlikMaskFormatter("### ###"),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            focusManager.clearFocus(force = true)
                            hasTouched.value = true
                        }
                    ),
                    // The error is shown only after a submit attempt, while the field is not focused
                    errorText =
                        if (hasTouched.value && !isFocused.value && !codeValid) blikError else null,
                    placeholder = stringResource(R.string.payment_blik_hint),
                    singleLine = true,
                    contentDescription =
                        if (codeState.value.text.length > 0)
                            stringResource(
                                R.string.payment_blik_field_content_filled_description,
                                codeState.value.text.length
                            )
                        else
                            stringResource(R.string.payment_blik_field_content_description),
                    describe = true,
                    testTag = "blikInput"
                )
                AutoFocusHelper.SpaceAfterInput()
            }
            // With forced payment and accepted regulations, the middle regulations section is
            // skipped.
            val waitingForPush = apForcePayIfGatewayCreated && regulations is AcceptedState
            if (!waitingForPush) {
                // Its callback sends the gateway selection again.
                GatewayRegulationsSection(
                    regulations,
                    RegulationPosition.MIDDLE,
                    PaddingValues(bottom = Dimens.sectionPadding)
                ) {
                    callViewModel(GatewaySelectedEvent(gateway))
                }
            }
            // This reads the flag inside RegulationsUI, while regulationsAccepted below checks the
            // state type. The first drives payEnabled; the second shows the fee and the button.
            val isRegulationsAccepted =
                { (regulations.get() as RegulationsUI?)?.accepted?.value ?: false }
            val regulationsAccepted = regulations is AcceptedState
            if (regulationsAccepted) {
                FeeSection(
                    customerFee,
                    Modifier.padding(bottom = Dimens.feeBottomPadding)
                ) {
                    callViewModel(GatewayDetailsEvent(gateway))
                }
            }
            // Counts as accepted when isPayer is false or the fee state is AcceptedState. A
            // missing RegulationsUI gives null rather than false, so in that case only the fee
            // state counts.
            val feeInfoAccepted =
                (regulations.get() as RegulationsUI?)?.isPayer() == false ||
                        customerFee is AcceptedState
            // Paying needs a valid code (unless no code is asked for) and accepted regulations (unless forced)
            val payEnabled = { (codeValid || isLoading) &&
                    (apForcePayIfGatewayCreated || isRegulationsAccepted()) }
            // The button appears only once both the regulations state and the fee information are
            // accepted.
            AnimatedVisibility(visible = regulationsAccepted && feeInfoAccepted) {
                // canBeSkipped == false (a required item) picks the accept-and-pay label; true or
                // a missing RegulationsUI picks the plain pay label.
                val payButtonText = stringResource(
                    if ((regulations.get() as RegulationsUI?)?.canBeSkipped == false) {
                        R.string.pay_with_accept_button
                    } else {
                        R.string.pay_button
                    }
                )
                // A pending payment shows the button's loading state; disabling is decided only by
                // payEnabled.
                val paymentPending = paymentStatus is PaymentPendingState
                // The click marks the field as touched, so an invalid code now shows its error,
                // and sets the regulations' accepted flag before payEnabled is checked.
                PayButton(
                    onClick = {
                        focusManager.clearFocus(force = true)
                        hasTouched.value = true
                        (regulations.get() as RegulationsUI?)?.accepted?.value = true
                        if (payEnabled()) {
                            // An empty code is sent as null, for example when paying during
                            // loading without entering a code.
                            val code = codeState.value.text
                            callViewModel(
                                PayWithBlikEvent(
                                    gateway,
                                    code.ifEmpty { null }
                                )
                            )
                        }
                    },
                    text = payButtonText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("payButton"),
                    isLoading = paymentPending,
                    isDisabled = !payEnabled()
                )
            }
            // Mirrors the top section: the bottom regulations are shown only when payment is not
            // forced.
            if (!apForcePayIfGatewayCreated) {
                (regulations.get() as RegulationsUI?)?.let {
                    RegulationsSection(
                        it,
                        RegulationPosition.BOTTOM,
                        PaddingValues(top = Dimens.bottomRegulationsPadding)
                    )
                }
            }
            // The footer is always the last element of the expanded box.
            BlikFooter()
        }
    }
}
