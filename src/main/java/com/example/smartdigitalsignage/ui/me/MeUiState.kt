/*
 * Models fetching the TV's /me data as one of idle, loading, loaded or error.
 */
package com.example.smartdigitalsignage.ui.me

import com.example.smartdigitalsignage.data.network.TvMe

sealed interface MeUiState {
    data object Idle : MeUiState
    data object Loading : MeUiState
    data class Loaded(val me: TvMe) : MeUiState
    data class Error(val message: String) : MeUiState
}
