/*
 * Runs the device side of pairing and reports progress through one StateFlow. On construction it
 * either moves straight to Paired when a session is already stored, or requests a pair code. Once
 * the code arrives, a separate poll coroutine checks its status every few seconds until it is
 * approved or its elapsed-clock deadline passes. start() cancels the current poll job before
 * asking for a new code. Both coroutines run in viewModelScope and rethrow cancellation, so they
 * end with the view model.
 */
package com.example.smartdigitalsignage.ui.pair

import android.app.Application
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.smartdigitalsignage.data.auth.DeviceIdProvider
import com.example.smartdigitalsignage.data.auth.TokenStore
import com.example.smartdigitalsignage.data.network.PairingClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

private const val PLATFORM = "android_tv"

/** How often to poll the pairing status. */
private const val POLL_INTERVAL_MILLIS = 2_500L

/**
 * Drives the pairing screen: requests a pair code, then polls until the code is approved
 * (at which point the access + refresh tokens are persisted and the UI flips to
 * [PairingUiState.Paired]).
 */
class PairingViewModel(application: Application) : AndroidViewModel(application) {

    private val client = PairingClient()
    private val tokens = TokenStore(application)
    private val deviceIds = DeviceIdProvider(application)

    private val _state = MutableStateFlow<PairingUiState>(PairingUiState.Idle)
    val state: StateFlow<PairingUiState> = _state.asStateFlow()

    /**
     * Holds the running poll loop so start() can cancel it; it stays null until the first code
     * arrives.
     */
    private var pollJob: Job? = null

    init {
        // Already paired from a previous run? Skip straight to Paired and don't show a code.
        if (tokens.hasSession()) _state.value = PairingUiState.Paired else start()
    }

    /** Starts (or restarts) the pairing flow. */
    fun start() {
        pollJob?.cancel()
        _state.value = PairingUiState.Starting
        viewModelScope.launch {
            try {
                val begin = client.start(
                    deviceIdentifier = deviceIds.get(),
                    deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "Android TV" },
                    platform = PLATFORM,
                    metrics = readDisplayMetrics(),
                )
                // For example, 300 seconds gives a deadline 300,000 ms after now, on the same
                // clock that poll compares against.
                val expiresAt = SystemClock.elapsedRealtime() + begin.expiresInSeconds * 1_000L
                _state.value = PairingUiState.Awaiting(begin.code, expiresAt)
                // Awaiting is set first so the code is on screen before the first status check;
                // poll launches its own job and returns at once.
                poll(begin.code, expiresAt)
            } catch (t: Throwable) {
                // Rethrowing lets scope cancellation end the coroutine instead of showing it as
                // Failed.
                if (t is kotlinx.coroutines.CancellationException) throw t
                _state.value = PairingUiState.Failed(t.message ?: "Could not start pairing")
            }
        }
    }

    /** Measures this display for the pairing request. */
    private fun readDisplayMetrics(): PairingClient.DisplayMetricsInput {
        val app = getApplication<Application>()
        val metrics = app.resources.displayMetrics
        // Any other orientation value maps to null.
        val orientation = when (app.resources.configuration.orientation) {
            android.content.res.Configuration.ORIENTATION_LANDSCAPE -> "landscape"
            android.content.res.Configuration.ORIENTATION_PORTRAIT -> "portrait"
            else -> null
        }
        // 0 means the refresh rate couldn't be read.
        val hz = runCatching {
            app.getSystemService(android.hardware.display.DisplayManager::class.java)
                ?.getDisplay(android.view.Display.DEFAULT_DISPLAY)?.refreshRate ?: 0f
        }.getOrDefault(0f)
        return PairingClient.DisplayMetricsInput(
            widthPx = metrics.widthPixels,
            heightPx = metrics.heightPixels,
            density = metrics.density,
            densityDpi = metrics.densityDpi,
            refreshRate = hz,
            orientation = orientation,
        )
    }

    private fun poll(code: String, expiresAtElapsedMillis: Long) {
        pollJob = viewModelScope.launch {
            // The deadline is checked before each request, so a 300-second code gets about 120
            // checks at most.
            while (SystemClock.elapsedRealtime() < expiresAtElapsedMillis) {
                try {
                    when (val status = client.status(code)) {
                        is PairingClient.StatusResponse.Paired -> {
                            // Tokens are saved before the state flips, so observers of Paired find
                            // the session already stored.
                            tokens.save(status.accessToken, status.refreshToken)
                            _state.value = PairingUiState.Paired
                            return@launch
                        }
                        PairingClient.StatusResponse.Pending -> Unit // keep polling, no state change
                    }
                } catch (t: Throwable) {
                    // Other errors are swallowed, and the loop waits and retries until the
                    // deadline.
                    if (t is kotlinx.coroutines.CancellationException) throw t
                    // Transient network/API error — keep polling rather than dropping the code.
                }
                delay(POLL_INTERVAL_MILLIS)
            }
            // This is reached only when the deadline passes, since the Paired branch returns
            // early.
            _state.value = PairingUiState.Failed("Pair code expired")
        }
    }
}
