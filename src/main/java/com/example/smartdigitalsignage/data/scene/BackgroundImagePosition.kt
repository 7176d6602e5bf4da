package com.example.smartdigitalsignage.data.scene

/**
 * The point of the background image that stays in frame when it is cropped (cover).
 */
enum class BackgroundImagePosition {
    /**
     * Constants are listed row by row, top to bottom and left to right, as a three-by-three grid.
     */
    TOP_LEFT, TOP_CENTER, TOP_RIGHT,
    CENTER_LEFT, CENTER, CENTER_RIGHT,
    BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;

    /** Horizontal/vertical anchor point (0 = left/top, 1 = right/bottom). */
    fun anchor(): Pair<Float, Float> = when (this) {
        // A fraction of 0.5 keeps the midpoint, so the cropped excess is split equally between
        // both sides.
        TOP_LEFT -> 0f to 0f
        TOP_CENTER -> 0.5f to 0f
        TOP_RIGHT -> 1f to 0f
        CENTER_LEFT -> 0f to 0.5f
        CENTER -> 0.5f to 0.5f
        CENTER_RIGHT -> 1f to 0.5f
        BOTTOM_LEFT -> 0f to 1f
        BOTTOM_CENTER -> 0.5f to 1f
        BOTTOM_RIGHT -> 1f to 1f
    }
}
