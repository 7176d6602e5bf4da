package com.example.smartdigitalsignage.data.scene

/**
 * Optional image painted across the scene.
 * `fit` follows `object-fit`; `position` follows `object-position`.
 */
data class SceneBackgroundImage(
    val src: String,
    val fit: BackgroundImageFit,
    val position: BackgroundImagePosition,
)
