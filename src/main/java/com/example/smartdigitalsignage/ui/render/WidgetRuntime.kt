/*
 * Turns scene widget nodes into display text and fetches weather readings over HTTP. formatWidget
 * picks a formatter by the node's config: clocks format the given time, and weather widgets read
 * an observation from a map keyed by node id that the caller fills. Formatting does no I/O, while
 * fetchWeather blocks on the network.
 */
package com.example.smartdigitalsignage.ui.render

import com.example.smartdigitalsignage.data.scene.ClockFormat
import com.example.smartdigitalsignage.data.scene.ClockWidget
import com.example.smartdigitalsignage.data.scene.SceneNode
import com.example.smartdigitalsignage.data.scene.WeatherUnits
import com.example.smartdigitalsignage.data.scene.WeatherWidget
import com.example.smartdigitalsignage.data.scene.WidgetConfig
import com.example.smartdigitalsignage.data.scene.WidgetNode
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Helpers for formatting and fetching the content of widget nodes.
 */

fun WidgetConfig.isClock() = this is ClockWidget

/**
 * Format a single WIDGET node into the user-visible string. Pure
 * function; no Compose state.
 */
fun formatWidget(
    node: WidgetNode,
    now: Date,
    weatherById: Map<String, WeatherObservation?>,
): String = when (val cfg = node.widget) {
    is ClockWidget -> formatClock(now, cfg)
    is WeatherWidget -> formatWeather(cfg, weatherById[node.id])
}

/**
 * The pattern is built in pieces: twelve-hour with seconds gives "h:mm:ss a" (e.g. "3:07:09 PM"),
 * and twenty-four-hour without seconds gives "HH:mm" (e.g. "15:07").
 */
private fun formatClock(now: Date, cfg: ClockWidget): String {
    val pattern = buildString {
        append(if (cfg.format == ClockFormat.TWELVE_HOUR) "h:mm" else "HH:mm")
        if (cfg.showSeconds) append(":ss")
        if (cfg.format == ClockFormat.TWELVE_HOUR) append(" a")
    }
    // Locale.US keeps AM/PM and day and month names in English whatever the device locale.
    val sdf = SimpleDateFormat(pattern, Locale.US)
    // A null zone keeps the device default, and an unknown zone ID makes getTimeZone fall back to
    // GMT.
    cfg.timeZone?.let { sdf.timeZone = TimeZone.getTimeZone(it) }
    val timeStr = sdf.format(now)
    if (!cfg.showDate) return timeStr
    val datePattern = "EEE, MMM d"
    val dsdf = SimpleDateFormat(datePattern, Locale.US)
    cfg.timeZone?.let { dsdf.timeZone = TimeZone.getTimeZone(it) }
    return "$timeStr\n${dsdf.format(now)}"
}

private fun formatWeather(cfg: WeatherWidget, obs: WeatherObservation?): String {
    val unitSuffix = if (cfg.units == WeatherUnits.FAHRENHEIT) "°F" else "°C"
    val placeInfo = if (cfg.locationLabel.isBlank()) "Weather" else cfg.locationLabel
    // Temperature is stored in Celsius and converted only here: 21.4 becomes 21.4*9/5+32 = 70.52,
    // which rounds to "71°F". With no reading, a dash is shown.
    val tempStr = obs?.temperatureC?.let { c ->
        if (cfg.units == WeatherUnits.FAHRENHEIT) Math.round((c * 9.0) / 5.0 + 32.0).toString()
        else Math.round(c).toString()
    } ?: "—"
    return "$tempStr$unitSuffix\n$placeInfo"
}

/**
 * Blocking weather fetch from Open-Meteo. Returns null on any failure
 * or when no current temperature is reported. The system property signage.weather.url points it
 * at another server (the stand-in server in stubs/ for runs and tests).
 */
fun fetchWeather(latitude: Double, longitude: Double): WeatherObservation? {
    val base = System.getProperty("signage.weather.url") ?: "https://api.open-meteo.com"
    val url =
        "$base/v1/forecast?latitude=$latitude&longitude=$longitude&current=temperature_2m"
    // runCatching turns timeouts, HTTP error responses and JSON parse failures into null.
    return runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 5_000
        conn.requestMethod = "GET"
        conn.inputStream.bufferedReader().use { reader ->
            val body = reader.readText()
            val current = JSONObject(body).optJSONObject("current") ?: return null
            // optDouble gives NaN for a missing or non-numeric field, and NaN never equals itself,
            // so it becomes null.
            current.optDouble("temperature_2m").takeIf { it == it } // NaN guard
                ?.let { WeatherObservation(temperatureC = it) }
        }
    }.getOrNull()
}

fun List<SceneNode>.hasClockWidget(): Boolean =
    any { it is WidgetNode && it.widget is ClockWidget }

/**
 * The filter keeps only WidgetNode entries, so the cast cannot fail.
 */
fun List<SceneNode>.weatherWidgets(): List<WidgetNode> =
    filter { it is WidgetNode && it.widget is WeatherWidget }.map { it as WidgetNode }
