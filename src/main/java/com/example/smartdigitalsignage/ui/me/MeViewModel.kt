package com.example.smartdigitalsignage.ui.me

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.smartdigitalsignage.data.auth.DeviceIdProvider
import com.example.smartdigitalsignage.data.auth.TokenStore
import com.example.smartdigitalsignage.data.auth.UnpairedException
import com.example.smartdigitalsignage.data.network.MeClient
import com.example.smartdigitalsignage.data.network.PairingClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MeViewModel(application: Application) : AndroidViewModel(application) {

    private val me = MeClient()
    private val auth = PairingClient()
    private val tokens = TokenStore(application)
    private val deviceIds = DeviceIdProvider(application)

    private val _state = MutableStateFlow<MeUiState>(MeUiState.Idle)
    val state: StateFlow<MeUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    /**
     * Refresh the TV's /me envelope from the API. Keeps the previous Loaded
     * value on errors.
     *
     * Refreshes the access token first, then fetches /me with it.
     */
    fun refresh() {
        val refreshToken = tokens.refreshToken()
        if (refreshToken.isNullOrBlank()) {
            // Without a refresh token no request is made, and any earlier Loaded value is
            // replaced.
            _state.value = MeUiState.Error("Not paired")
            return
        }
        // Only show the spinner on the *first* load — on subsequent refreshes,
        // keep the previous data on screen while we wait for the new response.
        if (_state.value !is MeUiState.Loaded) {
            _state.value = MeUiState.Loading
        }
        viewModelScope.launch {
            try {
                val access = auth.refresh(refreshToken)
                // The refresh token is saved back unchanged next to the new access token, so later
                // refreshes keep using the same one.
                tokens.save(access, refreshToken)
                val info = me.fetch(access, deviceIds.get())
                _state.value = MeUiState.Loaded(info)
            } catch (e: UnpairedException) {
                // Pairing was revoked — drop the stored tokens and reset to Idle.
                tokens.clear()
                // Reset to Idle, not Error, so a revoked pairing does not leave old Loaded data on
                // screen.
                _state.value = MeUiState.Idle
            } catch (t: Throwable) {
                // Keep previous data on errors; only show the error
                // surface if we have nothing yet to render.
                if (_state.value !is MeUiState.Loaded) {
                    _state.value = MeUiState.Error(t.message ?: "Failed to load")
                }
            }
        }
    }

    fun clear() {
        _state.value = MeUiState.Idle
    }

    /**
     * Apply a rotation change to the loaded info locally, without waiting
     * for the next refresh.
     */
    fun applyRotation(rotation: Int) {
        // Does nothing until data has loaded, so a rotation that arrives before then is dropped.
        val current = (_state.value as? MeUiState.Loaded) ?: return
        // Skipping an equal rotation avoids emitting a new Loaded value, which would wake
        // collectors for no change.
        if (current.me.displayRotation == rotation) return
        _state.value = MeUiState.Loaded(current.me.copy(displayRotation = rotation))
    }
}
