package com.example.smartdigitalsignage.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing — layout tokens for the Smart Digital Signage screens.
 *
 * All values are fixed [Dp] tokens.
 */
object Spacing {

    // ── Screen margins ────────────────────────────────────────────────────────────
    // Column: 1920 × 5% = 96 dp (left / right)
    // Row:    1080 × 5% = 54 dp (top / bottom)
    val ScreenMarginHMin = 48.dp
    /**
     * The Min margins are exactly half the standard ones: 96 / 2 = 48 and 54 / 2 = 27.
     */
    val ScreenMarginVMin = 27.dp
    /**
     * Derived from a 1920 × 1080 canvas at 5%, so 1920 × 0.05 = 96 and 1080 × 0.05 = 54.
     */
    val ScreenMarginH = 96.dp
    val ScreenMarginV = 54.dp

    // ── Standard scale ────────────────────────────────────────────────────────────

    val Xs = 4.dp
    /**
     * Each step after Xs is a multiple of 8 dp except Lg, which is 24; Xxl equals MinFocusable at
     * 48.
     */
    val Sm = 8.dp
    val Md = 16.dp
    val Lg = 24.dp
    val Xl = 32.dp
    val Xxl = 48.dp
    val Xxxl = 64.dp

    // ── Component-specific ────────────────────────────────────────────────────────

    /** Focused-element ring width — 3dp. */
    val FocusRing = 3.dp

    /** Focus ring inset from the element edge — 2dp. */
    val FocusRingInset = 2.dp

    /** Minimum width/height for a focusable element. */
    val MinFocusable = 48.dp

    /** Vertical gutter between rows. */
    val RowGutter = 32.dp

    /** Card corner radius — 20dp. */
    val CardCorner = 20.dp

    /** Large-tile corner radius — 28dp. */
    val CardCornerLg = 28.dp
}
