package com.example.smartdigitalsignage.data.scene

/**
 * Ramka sceny na żywo. `live=false` = brak treści na żywo.
 * `playlistId` = docelowa playlista; `linkUrl` = nadpisany adres linku (null = brak).
 * `linkZoom` = zoom linku (domyślnie 1.0); `linkZoomOnly` = ramka niesie tylko zmianę zoomu.
 * `displayRotation` = rotacja wyświetlacza; null = ramka bez tego pola.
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
