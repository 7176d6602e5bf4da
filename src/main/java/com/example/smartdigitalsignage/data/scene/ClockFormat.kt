/*
 * Selects whether a clock shows its time in 24-hour or 12-hour form.
 */
package com.example.smartdigitalsignage.data.scene

enum class ClockFormat { TWENTY_FOUR_HOUR, TWELVE_HOUR }
