package com.example.smartdigitalsignage.ui.render

import com.example.smartdigitalsignage.data.scene.WeatherWidget

/** Fetches the current observation for a weather widget's coordinates. */
internal class ObservationFetcher(private val cfg: WeatherWidget) {
    /**
     * Calls the blocking fetch directly, so it runs on whatever dispatcher the caller uses; null
     * means no reading.
     */
    suspend operator fun invoke(): WeatherObservation? =
        fetchWeather(cfg.latitude, cfg.longitude)
}
