/*
 * The regulations section for a gateway whose regulations may not have arrived yet.
 */
package components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.regulations.RegulationPosition
import app.regulations.RegulationsUI
import common.GatewayState
import eu.autopay.pay.sdk.R
import ui.common.RegulationsSection

/** The items the state's RegulationsUI holds; with none, a line whose click calls onClick. */
@Composable
fun GatewayRegulationsSection(
    regulations: GatewayState,
    position: RegulationPosition,
    padding: PaddingValues,
    onClick: () -> Unit
) {
    val ui = regulations.get() as? RegulationsUI
    if (ui != null) RegulationsSection(ui, position, padding)
    else Text(stringResource(R.string.regulations_load), Modifier.padding(padding).clickable(onClick = onClick))
}
