/*
 * Renders a payment card entry form with card number, owner first name, owner last name, expiry
 * date and CVV fields. The caller owns every text value: values arrive as TextFieldValue
 * parameters, and each accepted edit goes back up through onTextFieldChange as a typed change
 * event. Error messages and focus flags live only inside the composable. An edit clears its
 * field's error, and errors are set on blur, when forceNumberError turns true, or when nfcError is
 * raised. Camera and NFC icons on the number field appear only when an intent or adapter is
 * supplied, and a three-character CVV hides the keyboard and moves focus on.
 */
package app.cardform

import android.app.PendingIntent
import android.nfc.NfcAdapter
import android.view.HapticFeedbackConstants
import android.widget.Toast
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import app.regulations.CardNumberChanged
import app.regulations.CvvChanged
import app.regulations.DateChanged
import app.regulations.NameChanged
import app.regulations.SurnameChanged
import eu.autopay.pay.sdk.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ui.common.ActionIcon
import ui.common.TextInput
import layout.AutoFocusHelper
import ui.util.AppTheme
import ui.util.BlikMaskFormatter
import ui.util.TextValidators

/**
 * Stateless card form: each field shows the value passed in and reports edits through
 * onTextFieldChange, so a field only changes if the caller applies the event and recomposes with
 * the new value. forceNumberError starts a pass that marks fields as invalid. forceDateError hides
 * the number field's semantics and feeds the enabled flag of the name, surname and date fields.
 */
@Composable
fun CardFormBox(
    adapter: NfcAdapter?,
    cardNumberTextField: TextFieldValue,
    nameTextField: TextFieldValue,
    lastNameTextField: TextFieldValue,
    dateTextField: TextFieldValue,
    cvvTextField: TextFieldValue,
    intent: PendingIntent?,
    onTextFieldChange: (BaseCardInputChanged) -> Unit,
    openOcr: (PendingIntent) -> Unit,
    forceNumberError: Boolean = false,
    forceDateError: Boolean = false,
) {
    // The keyboard controller and focus manager are read here because the keyboard-action, icon
    // and CVV lambdas below cannot read composition locals themselves.
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Each flag starts false, and the first focus callback for its field only sets it to true. A
    // field is therefore not marked invalid before it has had a later focus change.
    var numberFocusState by remember { mutableStateOf(false) }
    var nameFocusState by remember { mutableStateOf(false) }
    var lastNameFocusState by remember { mutableStateOf(false) }
    var dateFocusState by remember { mutableStateOf(false) }
    var cvvFocusState by remember { mutableStateOf(false) }

    // Errors use rememberSaveable so they survive recreation. Null hides the error, and a non-null
    // string is the message shown by TextInput.
    var numberError by rememberSaveable { mutableStateOf<String?>(null) }
    var nameError by rememberSaveable { mutableStateOf<String?>(null) }
    var lastNameError by rememberSaveable { mutableStateOf<String?>(null) }
    var dateError by rememberSaveable { mutableStateOf<String?>(null) }
    var cvvError by rememberSaveable { mutableStateOf<String?>(null) }

    // The messages are resolved during composition because stringResource is composable and cannot
    // be called from the focus, effect or click lambdas that assign them.
    val invalidNumberError = stringResource(id = R.string.gateway_card_form_number_error)
    val invalidNameError = stringResource(id = R.string.gateway_card_form_owner_name_error)
    val invalidLastNameError =
        stringResource(id = R.string.gateway_card_form_owner_last_name_error)
    val invalidDateError = stringResource(id = R.string.gateway_card_form_date_error)
    val invalidCvvError = stringResource(id = R.string.gateway_card_form_cvv_error)

    // Restarts whenever the intent reference changes. If a non-null intent arrives while both
    // number and date are empty, leftover number and date errors are cleared, for example the ones
    // left behind by the NFC reset below.
    LaunchedEffect(intent) {
        if (intent != null) {
            if ((numberError != null || dateError != null) && cardNumberTextField.text.isEmpty() && dateTextField.text.isEmpty()) {
                numberError = null
                dateError = null
            }
        }
    }

    // Marks every invalid field when the form is forced into validation
    LaunchedEffect(forceNumberError) {
        if (forceNumberError) {
            if (!TextValidators.isValidCardNumber(cardNumberTextField.text)) {
                numberError = invalidNumberError
            }
            // Blank checks use isEmpty, so a name made only of spaces does not get an error here.
            if (nameTextField.text.isEmpty()) {
                nameError = invalidNameError
            }
            if (lastNameTextField.text.isEmpty()) {
                lastNameError = invalidLastNameError
            }
            if (!TextValidators.isValidDate(dateTextField.text)) {
                dateError = invalidDateError
            }
            // The CVV must be exactly three digits: "12" fails on length and "12a" fails on the
            // digit check.
            val cvv = cvvTextField.text
            if (!(cvv.length == 3 && cvv.all(Char::isDigit))) {
                cvvError = invalidCvvError
            }
        }
    }

    val context = LocalContext.current
    val view = LocalView.current
    val activity = LocalActivity.current

    // Both flags survive recreation. nfcError drives the popup and the reset effect below, and
    // nfcLoading feeds the number field's semantics and the enabled flags of the other fields.
    var nfcError by rememberSaveable { mutableStateOf(false) }
    var nfcLoading by rememberSaveable { mutableStateOf(false) }

    // Runs each time nfcError changes, acting only when it becomes true. It vibrates, sends empty
    // number and date values to the caller and drops the name errors. Number and date errors are
    // set only if none is present, so an existing message is kept.
    LaunchedEffect(nfcError) {
        if (nfcError) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            onTextFieldChange(
                CardNumberChanged(cardNumber = TextFieldValue())
            )
            onTextFieldChange(
                DateChanged(date = TextFieldValue())
            )

            nameError = null
            lastNameError = null

            if (numberError == null) {
                numberError = invalidNumberError
            }
            if (dateError == null) {
                dateError = invalidDateError
            }
            nfcLoading = false
        }
    }

    // Dismissing resets nfcError. The effect above then restarts with false and does nothing, so
    // the number and date errors it set stay visible.
    if (nfcError) {
        ErrorPopup(onDismiss = {
            nfcError = false
        })
    }

    // Field spacing comes from the theme's input style.
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.current().inputStyle.spaceBetweenInputs),
    ) {
        // The message is resolved here so the NFC click lambda, which cannot call stringResource,
        // can still show it in a Toast.
        val nfcIsDisabled = stringResource(id = R.string.nfc_switched_off_message)
        // Card number field. Its mask is BlikMaskFormatter with four groups of four, and it uses
        // the NumberPassword keyboard.
        TextInput(
            value = cardNumberTextField,
            label = stringResource(R.string.gateway_card_form_number),
            errorText = numberError,
            placeholder = stringResource(
                id = R.string.gateway_card_form_number_placeholder
            ),
            visualTransformation = BlikMaskFormatter("#### #### #### ####"),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Next
            ),
            keyboardActions = KeyboardActions(onNext = {
                focusManager.moveFocus(FocusDirection.Next)
            }),
            modifier = Modifier
                .onFocusChanged {
                    if (numberFocusState && !it.isFocused && !TextValidators.isValidCardNumber(
                            cardNumberTextField.text
                        )
                    ) {
                        numberError = invalidNumberError
                    }
                    // Arms the focus flag on the first callback, so the blur check above does
                    // nothing until the field has had a later focus change.
                    if (!numberFocusState) {
                        numberFocusState = true
                    }
                }
                .run {
                    // clearAndSetSemantics with an empty block removes this field and its children
                    // from the accessibility tree while forceDateError or nfcLoading is true.
                    if (forceDateError || nfcLoading) {
                        clearAndSetSemantics {}
                    } else {
                        this
                    }
                },
            trailingIcons = listOfNotNull(
                intent?.let {
                    // The camera icon exists only with a non-null intent. It hides the keyboard
                    // before passing that same intent to openOcr.
                    ActionIcon(
                        icon = painterResource(R.drawable.ic_camera),
                        contentDescription = stringResource(R.string.content_description_ocr),
                        onClick = {
                            softwareKeyboardController?.hide()
                            openOcr(it)
                        }
                    )
                },
                adapter?.let {
                    // The NFC icon exists only with a non-null adapter, and it checks isEnabled
                    // again on every click.
                    ActionIcon(
                        icon = painterResource(R.drawable.ic_nfc),
                        contentDescription = stringResource(R.string.content_description_nfc),
                        onClick = {
                            softwareKeyboardController?.hide()
                            if (adapter.isEnabled) {
                                nfcError = true
                            } else {
                                // With NFC switched off, only a short toast is shown and no form
                                // state changes.
                                Toast.makeText(context, nfcIsDisabled, Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }
            ),
            onValueChange = {
                numberError = null
                if (it.text.length <= 16) {
                    // Length is checked on the raw text before filtering. For example, "1234-5678"
                    // (9 characters) passes and is sent as "12345678" with the original selection,
                    // while raw text over 16 characters is ignored, leaving the caller's value as
                    // it was.
                    onTextFieldChange(
                        CardNumberChanged(
                            cardNumber = TextFieldValue(
                                it.text.filter(Char::isDigit),
                                it.selection
                            )
                        )
                    )
                }
            },
            enabled = true,
            contentDescription = stringResource(R.string.gateway_card_form_number),
            testTag = "cardNumber"
        )
        // Owner first name field, with word capitalization and a Next action that moves focus
        // forward.
        TextInput(
            value = nameTextField,
            label = stringResource(R.string.gateway_card_form_owner_name),
            errorText = nameError,
            placeholder = stringResource(R.string.gateway_card_form_owner_name),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(onNext = {
                focusManager.moveFocus(FocusDirection.Next)
            }),
            modifier = Modifier
                .onFocusChanged {
                    // A blur after the first callback with an empty name shows the name error.
                    if (nameFocusState && !it.isFocused && nameTextField.text.isEmpty()) {
                        nameError = invalidNameError
                    }
                    if (!nameFocusState) {
                        nameFocusState = true
                    }
                },
            onValueChange = {
                nameError = null
                val nonDigit = Regex("""^[^\d]+""")
                val sanitize = it.text.filter { char -> nonDigit.matches(char.toString()) }
                    .replace(Regex("""\s{2,}"""), " ")
                if (sanitize.length <= 40) {
                    // The regex is tested against each single character, so every non-digit
                    // character is kept. Runs of two or more whitespace characters then collapse
                    // to one space: "Jo2  hn" becomes "Jo hn". Sanitized text over 40 characters
                    // is dropped.
                    onTextFieldChange(
                        NameChanged(
                            ownerName = it.copy(sanitize)
                        )
                    )
                }
            },
            enabled = !(forceDateError || nfcLoading),
            testTag = "ownerName"
        )
        // Last name field: the same sanitizing, 40-character limit and blur check as the first
        // name, sent as a SurnameChanged event.
        TextInput(
            value = lastNameTextField,
            label = stringResource(R.string.gateway_card_form_owner_last_name),
            errorText = lastNameError,
            placeholder = stringResource(R.string.gateway_card_form_owner_last_name),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next
            ),
            keyboardActions = KeyboardActions(onNext = {
                focusManager.moveFocus(FocusDirection.Next)
            }),
            modifier = Modifier
                .onFocusChanged {
                    if (lastNameFocusState && !it.isFocused && lastNameTextField.text.isEmpty()) {
                        lastNameError = invalidLastNameError
                    }
                    if (!lastNameFocusState) {
                        lastNameFocusState = true
                    }
                },
            onValueChange = {
                lastNameError = null
                val nonDigit = Regex("""^[^\d]+""")
                val sanitize = it.text.filter { char -> nonDigit.matches(char.toString()) }
                    .replace(Regex("""\s{2,}"""), " ")
                if (sanitize.length <= 40) {
                    onTextFieldChange(
                        SurnameChanged(
                            ownerLastName = it.copy(sanitize)
                        )
                    )
                }
            },
            enabled = !(forceDateError || nfcLoading),
            testTag = "ownerSurname"
        )
        // Date and CVV share the row, each taking half the width through weight(1f).
        Row(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Expiry field with a "##/##" mask from BlikMaskFormatter. Raw text over four
            // characters is ignored, and accepted text is sent with only its digits and its
            // original selection.
            TextInput(
                value = dateTextField,
                label = stringResource(id = R.string.gateway_card_form_date),
                errorText = dateError,
                placeholder = stringResource(
                    id = R.string.gateway_card_form_date_placeholder
                ),
                visualTransformation = BlikMaskFormatter("##/##"),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(onNext = {
                    focusManager.moveFocus(FocusDirection.Next)
                }),
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged {
                        if (dateFocusState && !it.isFocused && !TextValidators.isValidDate(
                                dateTextField.text
                            )
                        ) {
                            dateError = invalidDateError
                        }
                        // Arms the date focus flag on the first callback, in the same way as the
                        // other fields.
                        if (!dateFocusState) {
                            dateFocusState = true
                        }
                    },
                onValueChange = {
                    dateError = null
                    if (it.text.length <= 4) {
                        onTextFieldChange(
                            DateChanged(
                                date = TextFieldValue(
                                    it.text.filter(Char::isDigit),
                                    it.selection
                                )
                            )
                        )
                    }
                },
                enabled = !(forceDateError || nfcLoading),
                contentDescription = stringResource(R.string.gateway_card_form_date),
                testTag = "cardDate"
            )
            AutoFocusHelper()
            // This scope is tied to the composition, so a pending delayed focus move is cancelled
            // if the form leaves the screen.
            val coroutineScope = rememberCoroutineScope()
            // Hides the keyboard and moves focus on from the CVV field
            val focusNext = {
                softwareKeyboardController?.hide()
                coroutineScope.launch {
                    // The focus move runs 100 ms after the hide request, in a coroutine rather
                    // than inside the calling callback.
                    delay(100)
                    focusManager.moveFocus(FocusDirection.Next)
                }
            }
            // CVV field. The Done action and a full three-character entry both go through
            // focusNext.
            TextInput(
                value = cvvTextField,
                label = stringResource(id = R.string.gateway_card_form_cvv),
                errorText = cvvError,
                placeholder = stringResource(id = R.string.gateway_card_form_cvv),
                visualTransformation = BlikMaskFormatter("###"),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { focusNext() }),
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged {
                        // Unlike the other fields, this flag follows the current focus after the
                        // first callback. Attach sets it true, a blur sets it false and validates,
                        // and the next focused callback takes the else branch and sets it true
                        // again.
                        if (cvvFocusState) {
                            cvvFocusState = it.isFocused
                            if (!it.isFocused) {
                                val cvv = cvvTextField.text
                                if (!(cvv.length == 3 && cvv.all(Char::isDigit))) {
                                    cvvError = invalidCvvError
                                }
                            }
                        } else {
                            cvvFocusState = true
                        }
                    },
                onValueChange = {
                    cvvError = null
                    if (it.text.length <= 3) {
                        // Raw text of up to three characters is kept, minus non-digits, and sent
                        // with its selection. Longer input is ignored.
                        onTextFieldChange(
                            CvvChanged(
                                cvv = TextFieldValue(
                                    it.text.filter(Char::isDigit),
                                    it.selection
                                )
                            )
                        )
                    }
                    if (it.text.length == 3) {
                        // The trigger is raw length exactly 3. "12a" sends "12" to the caller and
                        // still hides the keyboard and moves focus on.
                        focusNext()
                    }
                },
                enabled = true,
                contentDescription = stringResource(R.string.gateway_card_form_cvv),
                testTag = "cardCvv"
            )
        }
    }
}
