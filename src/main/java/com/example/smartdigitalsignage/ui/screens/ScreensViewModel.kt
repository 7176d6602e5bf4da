/*
 * Loads the tv-screen list and assigns one screen to this device, publishing every change through
 * one StateFlow of ScreensUiState. Both operations first trade the stored refresh token for a new
 * access token and save the pair before calling the network. refresh runs once on construction and
 * can be called again at any time. assignToThisDevice works only from Loaded and allows one
 * assignment at a time, tracked by the assigning field. Load failures become Error only when no
 * list is shown yet, so an existing list is never replaced by an error.
 */
package com.example.smartdigitalsignage.ui.screens

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.smartdigitalsignage.data.auth.DeviceIdProvider
import com.example.smartdigitalsignage.data.auth.TokenStore
import com.example.smartdigitalsignage.data.network.DevicesClient
import com.example.smartdigitalsignage.data.network.MeClient
import com.example.smartdigitalsignage.data.network.PairingClient
import com.example.smartdigitalsignage.data.network.ScreensClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ScreensViewModel(application: Application) : AndroidViewModel(application) {

    private val screens = ScreensClient()
    private val devices = DevicesClient()
    private val me = MeClient()
    private val auth = PairingClient()
    private val tokens = TokenStore(application)
    private val deviceIds = DeviceIdProvider(application)

    private val _state = MutableStateFlow<ScreensUiState>(ScreensUiState.Idle)
    val state: StateFlow<ScreensUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    /** Re-fetch the tv-screen list. */
    fun refresh() {
        val refresh = tokens.refreshToken()
        // Without a stored refresh token no request can be authenticated, so the state becomes Not
        // paired and nothing is fetched.
        if (refresh.isNullOrBlank()) {
            _state.value = ScreensUiState.Error("Not paired")
            return
        }

        // Keep current Loaded items visible during refresh.
        if (_state.value !is ScreensUiState.Loaded) {
            _state.value = ScreensUiState.Loading
        }
        viewModelScope.launch {
            try {
                val access = auth.refresh(refresh)
                tokens.save(access, refresh)
                val items = screens.list(access)
                // A new Loaded uses its defaults, so any earlier assignError is dropped.
                _state.value = ScreensUiState.Loaded(items)
            } catch (t: Throwable) {
                // If a refresh fails while we already have items, keep them visible.
                if (_state.value !is ScreensUiState.Loaded) {
                    _state.value = ScreensUiState.Error(t.message ?: "Failed to load screens")
                }
            }
        }
    }

    /**
     * Mark [screenId] as this device's selected screen.
     */
    fun assignToThisDevice(screenId: String?) {
        val current = _state.value as? ScreensUiState.Loaded ?: return
        // Ignores further calls while an assignment is still running.
        if (current.assigning != null) return
        val refresh = tokens.refreshToken() ?: return
        // A null screenId is stored as an empty string, so assigning stays non-null and still
        // blocks repeat calls.
        _state.update { current.copy(assigning = screenId ?: "", assignError = null) }
        viewModelScope.launch {
            try {
                val access = auth.refresh(refresh)
                tokens.save(access, refresh)
                // The device id passed to assignScreen comes from the /me response, which is
                // looked up with the locally provided id.
                val mePayload = me.fetch(access, deviceIds.get())
                val deviceId = mePayload.deviceId
                    ?: throw IllegalStateException("device id missing from /me")
                devices.assignScreen(access, deviceId, screenId)
                // Only a Loaded state is changed; if the state became Error in the meantime, it is
                // left unchanged.
                _state.update {
                    (it as? ScreensUiState.Loaded)?.copy(
                        assigning = null,
                    ) ?: it
                }
            } catch (t: Throwable) {
                _state.update {
                    (it as? ScreensUiState.Loaded)?.copy(
                        assigning = null,
                        assignError = t.message ?: "Couldn't update selected design",
                    ) ?: it
                }
            }
        }
    }
}
