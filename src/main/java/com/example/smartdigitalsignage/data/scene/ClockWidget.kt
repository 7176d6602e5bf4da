/*
 * Clock widget settings: the time format, whether seconds and date show, and a time zone that may
 * be null.
 */
package com.example.smartdigitalsignage.data.scene

data class ClockWidget(
    val format: ClockFormat,
    val showSeconds: Boolean,
    val showDate: Boolean,
    val timeZone: String?,
) : WidgetConfig()
