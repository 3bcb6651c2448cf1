/*
 * Spacing and size tokens of the SDK's layouts, and the helper that lays gaps and takes focus.
 */
package layout

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp

object Dimens {
    val smallSpacing = 8.dp
    val mediumSpacing = 12.dp
    val sectionPadding = 16.dp
    val feeBottomPadding = 8.dp
    val bottomRegulationsPadding = 8.dp
}

object Sizes {
    val icon = 24.dp
    val tinySpacing = 4.dp
}

object AutoFocusHelper {
    /** The gap between two fields in a row. */
    @Composable
    operator fun invoke() = Spacer(Modifier.size(Dimens.smallSpacing))

    /** Lets the hosting view take focus when it has none, so keyboard and accessibility reach the field. */
    @Composable
    fun requestFocus() {
        val view = LocalView.current
        LaunchedEffect(view) {
            if (!view.hasFocus()) view.requestFocus()
        }
    }

    @Composable
    fun SpaceBeforeContent() = Spacer(Modifier.height(Dimens.sectionPadding))

    @Composable
    fun SpaceBeforeInput() = Spacer(Modifier.height(Dimens.smallSpacing))

    @Composable
    fun SpaceAfterInput() = Spacer(Modifier.height(Dimens.mediumSpacing))
}
