package com.example.smartdigitalsignage.nav

/**
 * Top-level destinations for the signage app.
 */
enum class Screen(val title: String) {
    /**
     * Titles carry a two-digit order prefix matching the declaration order.
     */
    Pair("01 · Pair"),
    Home("02 · Home"),
    SelectedDesign("03 · Selected design"),
    LivePreview("04 · Live preview"),
}
