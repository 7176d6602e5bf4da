package com.example.smartdigitalsignage.data.scene

/**
 * A live scene frame. `live=false` = no live content.
 * `playlistId` = the target playlist; `linkUrl` = the overriding link address (null = none).
 * `linkZoom` = the link's zoom (default 1.0); `linkZoomOnly` = the frame carries only a zoom change.
 * `displayRotation` = the display rotation; null = a frame without that field.
 */
data class LiveFrame(
    val scene: Scene,
    val live: Boolean,
    val playlistId: String? = null,
    val linkUrl: String? = null,
    val linkZoom: Double = 1.0,
    val linkZoomOnly: Boolean = false,
    val displayRotation: Int? = null,
)
