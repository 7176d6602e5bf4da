package com.example.smartdigitalsignage.ui.render

/** A single weather observation used to render a weather widget. */
data class WeatherObservation(val temperatureC: Double?)
