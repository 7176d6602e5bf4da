package com.example.smartdigitalsignage.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * SignageColors — dark-only palette for the Smart Digital Signage system.
 *
 * Some tokens carry their own alpha (e.g. the *Dim variants and the text tiers).
 */
object SignageColors {

    // ── Surface ───────────────────────────────────────────────────────────────────

    /** Screen / root background. */
    val surfaceBase = Color(0xFF06080F)

    /** Card fill — one step above base. */
    val surfaceCard = Color(0xFF0E1320)

    /** Raised card fill — one step above [surfaceCard]. */
    val surfaceCardHi = Color(0xFF161B2A)

    /** Border / outline colour. */
    val surfaceLine = Color(0xFF1E2434)

    /** Semi-transparent overlay (80% alpha). */
    val surfaceOverlay = Color(0xCC0A0E18)

    // ── Text ──────────────────────────────────────────────────────────────────────

    /** Primary text. */
    val textHi = Color(0xFFF5F7FB)

    /** Secondary text (80% alpha). */
    val textMid = Color(0xCCC9D0E3)

    /** Tertiary text (60% alpha). */
    val textLow = Color(0x9985909F)

    /** Muted text (40% alpha). */
    val textDim = Color(0x66808697)

    // ── Accent ────────────────────────────────────────────────────────────────────

    val accentBlue = Color(0xFF3D7BFF)

    /** Accent Blue at 20% opacity. */
    val accentBlueDim = Color(0x333D7BFF)

    /** Blue glow at 40% opacity. */
    val accentBlueGlow = Color(0x66507AF6)

    // ── Live ──────────────────────────────────────────────────────────────────────

    /** Live status green. */
    val live = Color(0xFF35E08D)

    /** Live green at 20% opacity. */
    val liveDim = Color(0x3335E08D)

    // ── Semantic ──────────────────────────────────────────────────────────────────

    /** Warning colours. */
    val warn = Color(0xFFE5A23B)
    /**
     * Same RGB as Warn with alpha 0x33, about 20% opacity, so it tints whatever sits beneath it
     * rather than painting an opaque fill.
     */
    val warnDim = Color(0x33E5A23B)

    /** Error / offline colours. */
    val offline = Color(0xFFB37049)
    /**
     * Alpha 0x33 over the Offline RGB gives about 20% opacity; change both together so the tint
     * keeps matching its solid colour.
     */
    val offlineDim = Color(0x33B37049)

    // ── Coffee family ─────────────────────────────────────────────────────────────

    val coffeeDeep = Color(0xFF2B190C)
    /**
     * Opaque steps that run from dark to light, from CoffeeDeep through CoffeeMid to CoffeeHi;
     * CoffeeAccent is the brightest and is the one the theme exposes as tertiary.
     */
    val coffeeMid = Color(0xFF5A341A)
    val coffeeHi = Color(0xFF9E6B3D)
    val coffeeAccent = Color(0xFFF4B270)
}
