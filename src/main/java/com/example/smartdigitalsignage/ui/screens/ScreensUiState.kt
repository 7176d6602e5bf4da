/*
 * Models the screen list's UI as one of four states; only Loaded carries the list, plus the
 * assignment in progress and the last assignment error.
 */
package com.example.smartdigitalsignage.ui.screens

import com.example.smartdigitalsignage.data.network.TvScreenItem

sealed interface ScreensUiState {
    /**
     * Initial value until the refresh started at construction moves it to Loading, Error or
     * Loaded.
     */
    data object Idle : ScreensUiState
    data object Loading : ScreensUiState
    data class Error(val message: String) : ScreensUiState

    /**
     * @param assigning id of the screen currently being assigned to this device,
     *   or `null` when no assignment is in flight.
     * @param assignError short human-readable error from the most recent assign
     *   attempt; cleared on the next assign or refresh.
     */
    data class Loaded(
        val items: List<TvScreenItem>,
        val assigning: String? = null,
        val assignError: String? = null,
    ) : ScreensUiState
}
