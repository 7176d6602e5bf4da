package com.example.smartdigitalsignage.data.scene

/**
 * How the background image fits the screen. Cover fills the screen and crops the excess;
 * contain shows the whole image, leaving bars along the spare axis.
 */
enum class BackgroundImageFit { COVER, CONTAIN }
