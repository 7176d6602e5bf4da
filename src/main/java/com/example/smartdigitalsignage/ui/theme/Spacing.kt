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
    val screenMarginHMin = 48.dp
    /**
     * The Min margins are exactly half the standard ones: 96 / 2 = 48 and 54 / 2 = 27.
     */
    val screenMarginVMin = 27.dp
    /**
     * Derived from a 1920 × 1080 canvas at 5%, so 1920 × 0.05 = 96 and 1080 × 0.05 = 54.
     */
    val screenMarginH = 96.dp
    val screenMarginV = 54.dp

    // ── Standard scale ────────────────────────────────────────────────────────────

    val xs = 4.dp
    /**
     * Each step after Xs is a multiple of 8 dp except Lg, which is 24; Xxl equals MinFocusable at
     * 48.
     */
    val sm = 8.dp
    val md = 16.dp
    val lg = 24.dp
    val xl = 32.dp
    val xxl = 48.dp
    val xxxl = 64.dp

    // ── Component-specific ────────────────────────────────────────────────────────

    /** Focused-element ring width — 3dp. */
    val focusRing = 3.dp

    /** Focus ring inset from the element edge — 2dp. */
    val focusRingInset = 2.dp

    /** Minimum width/height for a focusable element. */
    val minFocusable = 48.dp

    /** Vertical gutter between rows. */
    val rowGutter = 32.dp

    /** Card corner radius — 20dp. */
    val cardCorner = 20.dp

    /** Large-tile corner radius — 28dp. */
    val cardCornerLg = 28.dp
}
