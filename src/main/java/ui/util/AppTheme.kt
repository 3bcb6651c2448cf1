/*
 * The SDK's one theme: the input style and typography that its components read.
 */
package ui.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A single shared object. current() returns the object itself, so every caller reads the same
 * inputStyle and typography.
 */
object AppTheme {
    val inputStyle = InputStyle()
    val typography = Typography()

    fun current(): AppTheme = this
}

/**
 * Wraps one Color, which components read through color().
 */
class ThemeColor(private val value: Color) {
    fun color(): Color = value
}

/**
 * Every parameter has a default, so InputStyle() gives the style AppTheme holds. The three Dp
 * values set the corner radius, border width and gap between inputs.
 */
class InputStyle(
    val labelTextStyle: TextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
    val labelTextColor: ThemeColor = ThemeColor(Color(0xFF424242)),
    val inputTextStyle: TextStyle = TextStyle(fontSize = 16.sp),
    val inputTextColor: ThemeColor = ThemeColor(Color(0xFF212121)),
    val errorTextColor: ThemeColor = ThemeColor(Color(0xFFC62828)),
    val errorTextStyle: TextStyle = TextStyle(fontSize = 12.sp),
    val borderActiveColor: ThemeColor = ThemeColor(Color(0xFF1565C0)),
    val borderErrorColor: ThemeColor = ThemeColor(Color(0xFFC62828)),
    val borderInactiveColor: ThemeColor = ThemeColor(Color(0xFF9E9E9E)),
    val backgroundColor: ThemeColor = ThemeColor(Color.White),
    val placeholderTextColor: ThemeColor = ThemeColor(Color(0xFF757575)),
    val radius: Dp = 8.dp,
    val strokeWidth: Dp = 1.dp,
    val spaceBetweenInputs: Dp = 12.dp
)

/**
 * Builds a new TextStyle on each call, with the same values as InputStyle's default
 * labelTextStyle: 14 sp at medium weight.
 */
class Typography {
    fun labelMedium(): TextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)
}
