/*
 * The parts that the SDK's payment boxes are built of: the text input's icon and focus states, the
 * gateway group header, regulations, fee, pay button and the BLIK footer.
 */
package ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.regulations.RegulationPosition
import app.regulations.RegulationsUI
import common.GatewayState
import eu.autopay.pay.sdk.R
import layout.Dimens
import layout.Sizes

/** A trailing icon button of TextInput. */
class ActionIcon(val icon: Painter, val contentDescription: String?, val onClick: () -> Unit)

enum class InputState { Focused, UnfocusedEmpty, UnfocusedNotEmpty }

/** A gateway group's icon and title; a click selects the group. */
@Composable
fun GatewayGroupHeader(active: Boolean, iconRes: Int, titleRes: Int, onSelected: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = active, onClick = onSelected)
            .padding(Dimens.mediumSpacing),
        horizontalArrangement = Arrangement.spacedBy(Dimens.smallSpacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(Sizes.icon))
        Text(stringResource(titleRes))
    }
}

/** The regulation items at one position; an item that requires acceptance gets a checkbox. */
@Composable
fun RegulationsSection(regulations: RegulationsUI, position: RegulationPosition, padding: PaddingValues) {
    val items = when (position) {
        RegulationPosition.TOP -> regulations.topItems
        RegulationPosition.MIDDLE -> regulations.middleItems
        RegulationPosition.BOTTOM -> regulations.bottomItems
    }
    Column(Modifier.padding(padding)) {
        items.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (item.requiresAcceptance) {
                    Checkbox(checked = item.accepted.value, onCheckedChange = { item.accepted.value = it })
                }
                Text(item.content)
            }
        }
    }
}

/** The customer's fee that the state holds; a click asks for the gateway's details. */
@Composable
fun FeeSection(customerFee: GatewayState, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Text(
        stringResource(R.string.fee_label, customerFee.get()?.toString() ?: ""),
        modifier = modifier.clickable(onClick = onClick)
    )
}

/** isDisabled only greys the button: a press still reaches onClick, so the box can show why. */
@Composable
fun PayButton(onClick: () -> Unit, text: String, modifier: Modifier, isLoading: Boolean, isDisabled: Boolean) {
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = if (isDisabled) ButtonDefaults.buttonColors(Color.LightGray, Color.DarkGray)
        else ButtonDefaults.buttonColors()
    ) {
        if (isLoading) CircularProgressIndicator(Modifier.size(Sizes.icon), color = Color.White)
        else Text(text)
    }
}

/** The BLIK mark that closes the BLIK box. */
@Composable
fun BlikFooter() {
    Image(
        painterResource(R.drawable.ic_gateway_group_blik),
        contentDescription = stringResource(R.string.gateway_group_blik),
        modifier = Modifier.fillMaxWidth().padding(Dimens.smallSpacing)
    )
}
