package com.example.smartdigitalsignage.data.network

/**
 * This TV as the server knows it: its server-side device id, the screen (design) assigned to it
 * with that design's thumbnail, and the display rotation in degrees.
 */
data class TvMe(
    val deviceId: String?,
    val assignedScreenId: String?,
    val assignedThumbnailUrl: String?,
    val displayRotation: Int,
)
