package com.example.smartdigitalsignage.data.scene

/**
 * Configuration for weather widgets rendered inside a scene.
 *
 * @property locationLabel Place name displayed with the weather.
 * @property latitude Latitude of the location.
 * @property longitude Longitude of the location.
 * @property units Temperature units to display (Celsius or Fahrenheit).
 */
data class WeatherWidget(
    val locationLabel: String,
    val latitude: Double,
    val longitude: Double,
    val units: WeatherUnits,
) : WidgetConfig()
