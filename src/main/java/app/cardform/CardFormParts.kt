/*
 * The card form's change event type and the popup shown when a card could not be read by NFC.
 */
package app.cardform

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import eu.autopay.pay.sdk.R

/** An edit of one card form field, sent to the caller through onTextFieldChange. */
interface BaseCardInputChanged

@Composable
fun ErrorPopup(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.error_popup_dismiss)) }
        },
        text = { Text(stringResource(R.string.nfc_read_error_message)) }
    )
}
