/*
 * Draws the SDK's themed text input: a label, a bordered field with a placeholder and trailing
 * icon buttons, and an error line below. TextInput owns the field's semantics and layout and hands
 * drawing of the box to Decoration through BasicTextField's decorationBox. The caller's
 * interactionSource is passed to both, so Decoration can read focus from the same source that the
 * text field writes to. All colours, text styles, radius and stroke width come from
 * AppTheme.current().inputStyle, so the two functions always share one theme.
 */
package ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.password
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import eu.autopay.pay.sdk.R

import layout.AutoFocusHelper
import layout.Dimens
import layout.Sizes
import ui.util.AppTheme

/**
 * Stateless field: the caller holds the TextFieldValue and must feed each onValueChange result
 * back as value, or typing has no visible effect. The label, the field and the error are stacked
 * top to bottom in a Column that takes the caller's modifier. Trailing icons, focus requester and
 * interaction source are passed through to Decoration unchanged.
 */
@Composable
internal fun TextInput(
    value: TextFieldValue,
    modifier: Modifier = Modifier,
    label: String? = null,
    onValueChange: (TextFieldValue) -> Unit,
    trailingIcons: List<ActionIcon> = emptyList(),
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions(),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    errorText: String? = null,
    placeholder: String? = null,
    hideErrorText: Boolean = false,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    centered: Boolean = false,
    focusRequester: FocusRequester = remember { FocusRequester() },
    contentDescription: String? = null,
    describe: Boolean = false,
    testTag: String? = null,
    enabled: Boolean = true
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Resolved here, outside the semantics lambda, because string resources can only be read
        // in a composable scope.
        val textFieldLabel = stringResource(R.string.wcag_text_field)
        // The spoken description falls back to the placeholder when no contentDescription is
        // given.
        val desc = contentDescription ?: placeholder
        // The plural form is chosen by the current character count, so the spoken unit word agrees
        // with the number beside it.
        val textLength =
            pluralStringResource(R.plurals.wcag_text_length, value.text.length)

        // The label is skipped for both null and "", and AutoFocusHelper is only called when a
        // label is drawn.
        if (!label.isNullOrEmpty()) {
            Text(
                label,
                style = AppTheme.current().inputStyle.labelTextStyle
                    .copy(color = AppTheme.current().inputStyle.labelTextColor.color())
            )
            AutoFocusHelper.requestFocus()
        }

        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // Three modifiers are chained onto the field: an optional test tag, then one of two
            // mutually exclusive semantics branches that depend on describe and on whether text is
            // present.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                enabled = enabled,
                modifier = Modifier
                    .then(
                        if (testTag != null)
                            Modifier.testTag(testTag)
                        else
                            Modifier
                    )
                    .then(
                        if (describe && value.text.isNotEmpty()) {
                            // Announce label, description and current length instead of the raw text
                            Modifier.clearAndSetSemantics {
                                // Example: with describe on, no contentDescription, placeholder
                                // "PIN" and text "1234", the field reads as the field label, then
                                // "PIN", then "4", then the plural word for four. The typed
                                // characters are never exposed, because clearAndSetSemantics drops
                                // the child semantics.
                                text = AnnotatedString(
                                    "$textFieldLabel $desc ${value.text.length} $textLength"
                                )
                            }
                        } else {
                            Modifier
                        }
                    )
                    .then(
                        if (!describe || value.text.isEmpty()) {
                            // Reached when describe is off, or when describe is on and the field
                            // is empty; password() is set only in the second case, so the field
                            // still counts as a password field before anything is typed.
                            Modifier.semantics {
                                if (describe) {
                                    password()
                                }
                            }
                        } else {
                            Modifier
                        }
                    ),
                textStyle = AppTheme.current().inputStyle.inputTextStyle
                    .copy(
                        color = AppTheme.current().inputStyle.inputTextColor.color(),
                        textAlign = if (centered) TextAlign.Center else TextAlign.Start
                    ),
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                singleLine = singleLine,
                maxLines = maxLines,
                minLines = minLines,
                visualTransformation = visualTransformation,
                interactionSource = interactionSource,
                cursorBrush = SolidColor(AppTheme.current().inputStyle.inputTextColor.color()),
                decorationBox = { innerTextField ->
                    Decoration(
                        inputValue = value.text,
                        placeholder = placeholder,
                        isError = !errorText.isNullOrEmpty(),
                        icons = trailingIcons,
                        innerTextField = innerTextField,
                        interactionSource = interactionSource,
                        visualTransformation = visualTransformation,
                        minLines = minLines,
                        // A single-line field always shows exactly one line
                        maxLines = if (singleLine) 1 else maxLines,
                        centered = centered,
                        focusRequester = focusRequester,
                        contentDescription = contentDescription
                    )
                }
            )
        }

        // hideErrorText only hides this line. The error border in Decoration follows errorText
        // alone, so a field can show the error border with no message below it.
        if (!hideErrorText && !errorText.isNullOrEmpty()) {
            AutoFocusHelper.requestFocus()
            Text(
                errorText,
                color = AppTheme.current().inputStyle.errorTextColor.color(),
                style = AppTheme.current().inputStyle.errorTextStyle,
                modifier = Modifier.semantics {
                    // Gives accessibility services the error message as an error, not as plain
                    // text.
                    error(errorText)
                }
            )
        }
    }
}

/**
 * Draws the box around the inner text field. It works out focus and emptiness, picks the border
 * colour, and shows the placeholder only when the field is unfocused and empty. It is only called
 * from TextInput's decorationBox.
 */
@Composable
private fun Decoration(
    inputValue: String?,
    placeholder: String?,
    isError: Boolean,
    icons: List<ActionIcon>,
    innerTextField: @Composable () -> Unit,
    interactionSource: InteractionSource,
    visualTransformation: VisualTransformation,
    minLines: Int,
    maxLines: Int,
    centered: Boolean,
    focusRequester: FocusRequester,
    contentDescription: String?
) {
    // Emptiness is judged on the visually transformed text, so a transformation that changes the
    // shown text also decides when the placeholder appears. Keying remember on both inputs re-runs
    // filter only when the text or the transformation changes.
    val transformedText = remember(inputValue, visualTransformation) {
        visualTransformation.filter(AnnotatedString(inputValue ?: ""))
    }.text.text

    // Collecting from the shared interactionSource makes Decoration recompose whenever the text
    // field gains or loses focus.
    val isFocused = interactionSource.collectIsFocusedAsState().value

    // Focus outranks content: a focused field is Focused even when it is empty, which hides the
    // placeholder while the user is typing.
    val state = when {
        isFocused -> InputState.Focused
        transformedText.isEmpty() -> InputState.UnfocusedEmpty
        else -> InputState.UnfocusedNotEmpty
    }

    // Focus also outranks error. The error border only shows while the field is unfocused, and it
    // returns as soon as focus leaves.
    val borderColor = when {
        isFocused -> AppTheme.current().inputStyle.borderActiveColor.color()
        isError -> AppTheme.current().inputStyle.borderErrorColor.color()
        else -> AppTheme.current().inputStyle.borderInactiveColor.color()
    }

    // The background and the border use the same rounded shape, so their corners line up.
    // defaultMinSize keeps the box at least 48.dp tall even for a short single line.
    Box(
        modifier = Modifier
            .background(
                AppTheme.current().inputStyle.backgroundColor.color(),
                RoundedCornerShape(AppTheme.current().inputStyle.radius)
            )
            .then(if (centered) Modifier.fillMaxWidth() else Modifier)
            .defaultMinSize(
                minHeight = 48.dp
            )
            .border(
                width = AppTheme.current().inputStyle.strokeWidth,
                color = borderColor, shape = RoundedCornerShape(AppTheme.current().inputStyle.radius)
            )
            .padding(
                start = Dimens.mediumSpacing,
                end = if (icons.isEmpty()) Dimens.mediumSpacing else Sizes.tinySpacing
            ),
        contentAlignment = if (centered) Alignment.Center else Alignment.CenterStart
    ) {
        // The spacing picks its token the other way round: Sizes.tinySpacing with no icons,
        // Dimens.smallSpacing with icons.
        Row(
            horizontalArrangement =
                Arrangement.spacedBy(if (icons.isEmpty()) Sizes.tinySpacing else Dimens.smallSpacing),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all the width left over after the icon row.
            Box(
                modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart
            ) {
                // The placeholder and the inner field share this Box and are drawn in that order,
                // so the field is painted on top of the placeholder.
                if (state == InputState.UnfocusedEmpty && placeholder != null) {
                    Text(
                        placeholder,
                        textAlign = if (centered) TextAlign.Center else TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        color = AppTheme.current().inputStyle.placeholderTextColor.color(),
                        style = AppTheme.current().inputStyle.inputTextStyle,
                        maxLines = maxLines,
                        minLines = minLines,
                        modifier = Modifier
                            .semantics {
                                // Announces contentDescription, or the placeholder when there is
                                // none, in place of the placeholder text.
                                this.contentDescription = contentDescription ?: placeholder
                            }
                            .then(if (centered) Modifier else Modifier.fillMaxWidth())
                            .then(if (centered) Modifier.align(Alignment.Center) else Modifier)
                    )
                }

                // The caller's FocusRequester is attached here around innerTextField, so a
                // requestFocus() call on it reaches the editable text.
                Box(
                    modifier = Modifier.focusRequester(focusRequester)
                        .then(if (centered) Modifier.align(Alignment.Center) else Modifier)
                        .then(if (centered) Modifier else Modifier.fillMaxWidth())
                    ,
                    contentAlignment = Alignment.TopStart
                ) {
                    innerTextField()
                }
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // These buttons are drawn inside the bordered box and tinted with the input text
                // colour.
                for (icon in icons) {
                    IconButton(onClick = icon.onClick) {
                        Icon(
                            painter = icon.icon,
                            contentDescription = icon.contentDescription,
                            modifier = Modifier.size(Sizes.icon),
                            tint = AppTheme.current().inputStyle.inputTextColor.color(),
                        )
                    }
                }
            }
        }
    }
}
