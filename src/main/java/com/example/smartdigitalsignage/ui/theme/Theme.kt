package com.example.smartdigitalsignage.ui.theme

import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/**
 * SmartDigitalSignageTheme — wraps the composition tree inside a [MaterialTheme] that maps
 * our custom token system into the Material 3 colour-slot API used by TV composables.
 *
 * ColorScheme slot mapping:
 *  primary              ← accentBlue
 *  onPrimary            ← textHi
 *  primaryContainer     ← accentBlueDim
 *  onPrimaryContainer   ← textHi
 *  secondary            ← live
 *  onSecondary          ← surfaceBase
 *  secondaryContainer   ← liveDim
 *  onSecondaryContainer ← live
 *  tertiary             ← coffeeAccent
 *  onTertiary           ← surfaceBase
 *  background           ← surfaceBase
 *  onBackground         ← textHi
 *  surface              ← surfaceBase
 *  onSurface            ← textHi
 *  surfaceVariant       ← surfaceCard
 *  onSurfaceVariant     ← textMid
 *  border               ← surfaceLine
 *  borderVariant        ← surfaceLine
 *
 * All other slots keep the library defaults.
 */
@Composable
fun SmartDigitalSignageTheme(content: @Composable () -> Unit) {

    // Only the slots listed here are overridden; every other slot keeps the darkColorScheme
    // default, so those colours do not come from SignageColors.
    val colorScheme = darkColorScheme(

        // ── Primary ──────────────────────────────────────────────────────────────
        primary = SignageColors.accentBlue,
        onPrimary = SignageColors.textHi,
        primaryContainer = SignageColors.accentBlueDim,
        onPrimaryContainer = SignageColors.textHi,

        // ── Secondary ────────────────────────────────────────────────────────────
        secondary = SignageColors.live,
        onSecondary = SignageColors.surfaceBase,
        secondaryContainer = SignageColors.liveDim,
        onSecondaryContainer = SignageColors.live,

        // ── Tertiary ─────────────────────────────────────────────────────────────
        tertiary = SignageColors.coffeeAccent,
        onTertiary = SignageColors.surfaceBase,

        // ── Background ───────────────────────────────────────────────────────────
        background = SignageColors.surfaceBase,
        onBackground = SignageColors.textHi,

        // ── Surface ───────────────────────────────────────────────────────────────
        surface = SignageColors.surfaceBase,
        onSurface = SignageColors.textHi,
        surfaceVariant = SignageColors.surfaceCard,
        onSurfaceVariant = SignageColors.textMid,

        // ── Border ────────────────────────────────────────────────────────────────
        border = SignageColors.surfaceLine,
        borderVariant = SignageColors.surfaceLine,
    )

    // Typography comes from rememberSignageTypography, which is called on every recomposition of
    // this theme; colours are built fresh each time from constant tokens.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = rememberSignageTypography(),
        content = content,
    )
}
