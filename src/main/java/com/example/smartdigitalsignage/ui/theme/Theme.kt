package com.example.smartdigitalsignage.ui.theme

import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/**
 * SmartDigitalSignageTheme — wraps the composition tree inside a [MaterialTheme] that maps
 * our custom token system into the Material 3 colour-slot API used by TV composables.
 *
 * ColorScheme slot mapping:
 *  primary              ← AccentBlue
 *  onPrimary            ← TextHi
 *  primaryContainer     ← AccentBlueDim
 *  onPrimaryContainer   ← TextHi
 *  secondary            ← Live
 *  onSecondary          ← SurfaceBase
 *  secondaryContainer   ← LiveDim
 *  onSecondaryContainer ← Live
 *  tertiary             ← CoffeeAccent
 *  onTertiary           ← SurfaceBase
 *  background           ← SurfaceBase
 *  onBackground         ← TextHi
 *  surface              ← SurfaceBase
 *  onSurface            ← TextHi
 *  surfaceVariant       ← SurfaceCard
 *  onSurfaceVariant     ← TextMid
 *  border               ← SurfaceLine
 *  borderVariant        ← SurfaceLine
 *
 * All other slots keep the library defaults.
 */
@Composable
fun SmartDigitalSignageTheme(content: @Composable () -> Unit) {

    // Only the slots listed here are overridden; every other slot keeps the darkColorScheme
    // default, so those colours do not come from SignageColors.
    val colorScheme = darkColorScheme(

        // ── Primary ──────────────────────────────────────────────────────────────
        primary = SignageColors.AccentBlue,
        onPrimary = SignageColors.TextHi,
        primaryContainer = SignageColors.AccentBlueDim,
        onPrimaryContainer = SignageColors.TextHi,

        // ── Secondary ────────────────────────────────────────────────────────────
        secondary = SignageColors.Live,
        onSecondary = SignageColors.SurfaceBase,
        secondaryContainer = SignageColors.LiveDim,
        onSecondaryContainer = SignageColors.Live,

        // ── Tertiary ─────────────────────────────────────────────────────────────
        tertiary = SignageColors.CoffeeAccent,
        onTertiary = SignageColors.SurfaceBase,

        // ── Background ───────────────────────────────────────────────────────────
        background = SignageColors.SurfaceBase,
        onBackground = SignageColors.TextHi,

        // ── Surface ───────────────────────────────────────────────────────────────
        surface = SignageColors.SurfaceBase,
        onSurface = SignageColors.TextHi,
        surfaceVariant = SignageColors.SurfaceCard,
        onSurfaceVariant = SignageColors.TextMid,

        // ── Border ────────────────────────────────────────────────────────────────
        border = SignageColors.SurfaceLine,
        borderVariant = SignageColors.SurfaceLine,
    )

    // Typography comes from rememberSignageTypography, which is called on every recomposition of
    // this theme; colours are built fresh each time from constant tokens.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = rememberSignageTypography(),
        content = content,
    )
}
