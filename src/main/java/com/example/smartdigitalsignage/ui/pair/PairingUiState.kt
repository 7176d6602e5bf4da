package com.example.smartdigitalsignage.ui.pair

/** UI states of the pairing flow. */
sealed interface PairingUiState {
    /** Initial state before the app has kicked off pairing. */
    data object Idle : PairingUiState

    /** Requesting a pair code. */
    data object Starting : PairingUiState

    /**
     * Waiting for the code to be approved.
     * [expiresAtElapsedMillis] is a SystemClock.elapsedRealtime() timestamp so the
     * countdown stays correct even if the wall clock jumps.
     */
    data class Awaiting(val code: String, val expiresAtElapsedMillis: Long) : PairingUiState

    /** Paired successfully — tokens are now in [com.example.smartdigitalsignage.data.auth.TokenStore]. */
    data object Paired : PairingUiState

    /** Pairing failed (network error, expired code, etc.). */
    data class Failed(val message: String) : PairingUiState
}
