/*
 * Stand-in for androidx.tv:tv-material, which the registry does not serve: only the members this
 * app calls. Material 3 (androidx.compose.material3) does the work wherever it can; the TV library
 * adds the border colour slots and the Border type that BorderIndication reads.
 */
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle

/**
 * Reproduces the tv-material members the app calls by handing the work to Material 3. The colour
 * scheme wraps a Material 3 scheme and adds two border colours, and the theme provides it through
 * a composition local while also installing Material 3's theme, so Surface and Text take Material
 * 3's content colour and text style.
 */
@RequiresOptIn("This TV Material API is experimental.")
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api

/**
 * Here Typography is Material 3's own class, whereas tv-material declares a Typography class of
 * its own.
 */
typealias Typography = androidx.compose.material3.Typography

/** Material 3's colour slots plus the TV border slots. */
class ColorScheme(
    val material: androidx.compose.material3.ColorScheme,
    val border: Color,
    val borderVariant: Color,
) {
    /**
     * Only surface and onSurface can be read here, while the tv-material ColorScheme exposes each
     * of its colour slots, border and borderVariant among them.
     */
    val surface: Color get() = material.surface
    val onSurface: Color get() = material.onSurface
}

private val DarkDefaults = androidx.compose.material3.darkColorScheme()

fun darkColorScheme(
    primary: Color = DarkDefaults.primary,
    onPrimary: Color = DarkDefaults.onPrimary,
    primaryContainer: Color = DarkDefaults.primaryContainer,
    onPrimaryContainer: Color = DarkDefaults.onPrimaryContainer,
    secondary: Color = DarkDefaults.secondary,
    onSecondary: Color = DarkDefaults.onSecondary,
    secondaryContainer: Color = DarkDefaults.secondaryContainer,
    onSecondaryContainer: Color = DarkDefaults.onSecondaryContainer,
    tertiary: Color = DarkDefaults.tertiary,
    onTertiary: Color = DarkDefaults.onTertiary,
    background: Color = DarkDefaults.background,
    onBackground: Color = DarkDefaults.onBackground,
    surface: Color = DarkDefaults.surface,
    onSurface: Color = DarkDefaults.onSurface,
    surfaceVariant: Color = DarkDefaults.surfaceVariant,
    onSurfaceVariant: Color = DarkDefaults.onSurfaceVariant,
    border: Color = DarkDefaults.outline,
    borderVariant: Color = DarkDefaults.outlineVariant,
): ColorScheme = ColorScheme(
    androidx.compose.material3.darkColorScheme(
        primary = primary, onPrimary = onPrimary,
        primaryContainer = primaryContainer, onPrimaryContainer = onPrimaryContainer,
        secondary = secondary, onSecondary = onSecondary,
        secondaryContainer = secondaryContainer, onSecondaryContainer = onSecondaryContainer,
        tertiary = tertiary, onTertiary = onTertiary,
        background = background, onBackground = onBackground,
        surface = surface, onSurface = onSurface,
        surfaceVariant = surfaceVariant, onSurfaceVariant = onSurfaceVariant,
        outline = border, outlineVariant = borderVariant,
    ),
    border = border,
    borderVariant = borderVariant,
)

private val LocalColorScheme = staticCompositionLocalOf { darkColorScheme() }

object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = LocalColorScheme.current
    val typography: Typography
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.typography
}

@Composable
fun MaterialTheme(colorScheme: ColorScheme, typography: Typography, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalColorScheme provides colorScheme) {
        androidx.compose.material3.MaterialTheme(
            colorScheme = colorScheme.material,
            typography = typography,
            content = content,
        )
    }
}

/** Paints the scheme's surface in [shape] and gives [content] the onSurface colour. */
@Composable
fun Surface(modifier: Modifier = Modifier, shape: Shape = RectangleShape, content: @Composable () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Box(modifier = modifier.clip(shape).background(colors.surface, shape)) {
        CompositionLocalProvider(LocalContentColor provides colors.onSurface, content = content)
    }
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    style: TextStyle = LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text = text, modifier = modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
    fontFamily = fontFamily, letterSpacing = letterSpacing, textAlign = textAlign,
    lineHeight = lineHeight, style = style,
)

@Composable
fun Text(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    style: TextStyle = LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text = text, modifier = modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
    fontFamily = fontFamily, letterSpacing = letterSpacing, textAlign = textAlign,
    lineHeight = lineHeight, style = style,
)

/** A border: its stroke, drawn [inset] inside the bounds, along [shape]. */
class Border(val border: BorderStroke, val inset: Dp = 0.dp, val shape: Shape = RectangleShape)
