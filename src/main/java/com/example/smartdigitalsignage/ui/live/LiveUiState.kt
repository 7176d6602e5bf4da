/*
 * Enumerates the exclusive states a live screen can be in: unpaired, connecting, showing a scene
 * or a link, error, or idle.
 */
package com.example.smartdigitalsignage.ui.live

import com.example.smartdigitalsignage.data.scene.Scene

sealed interface LiveUiState {
    data object Unpaired : LiveUiState
    data object Connecting : LiveUiState
    /**
     * playlistId is null unless a playlist is given.
     */
    data class Showing(val scene: Scene, val isLive: Boolean, val playlistId: String? = null) : LiveUiState
    data class ShowingLink(val url: String, val zoom: Double) : LiveUiState
    data class Error(val message: String) : LiveUiState
    data object Idle : LiveUiState
}
