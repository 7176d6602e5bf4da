package com.example.smartdigitalsignage.data.scene

/**
 * Temperature units used by the weather widget.
 */
enum class WeatherUnits { CELSIUS, FAHRENHEIT }
