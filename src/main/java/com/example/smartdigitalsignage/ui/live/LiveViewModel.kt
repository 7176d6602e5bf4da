package com.example.smartdigitalsignage.ui.live

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.smartdigitalsignage.data.auth.DeviceIdProvider
import com.example.smartdigitalsignage.data.auth.TokenStore
import com.example.smartdigitalsignage.data.auth.UnpairedException
import com.example.smartdigitalsignage.data.network.LiveClient
import com.example.smartdigitalsignage.data.network.PairingClient
import com.example.smartdigitalsignage.data.network.PlaylistsClient
import com.example.smartdigitalsignage.data.network.TvPlaylist
import com.example.smartdigitalsignage.data.scene.LiveFrame
import com.example.smartdigitalsignage.data.scene.Scene
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LiveViewModel(application: Application) : AndroidViewModel(application) {

    private val live = LiveClient()
    private val auth = PairingClient()
    private val playlists = PlaylistsClient()
    private val tokens = TokenStore(application)
    private val deviceIds = DeviceIdProvider(application)

    private val _state = MutableStateFlow<LiveUiState>(LiveUiState.Idle)
    val state: StateFlow<LiveUiState> = _state.asStateFlow()

    // Pushed display-rotation for the rotation math (resolved in the screen).
    private val _rotationPush = MutableStateFlow<Int?>(null)
    val rotationPush: StateFlow<Int?> = _rotationPush.asStateFlow()

    // Connection-health signals for the Live screen's diag panel + "No signal"
    // overlay. Incremented per failed attempt, reset on frame.
    private val _everConnected = MutableStateFlow(false)
    val everConnected: StateFlow<Boolean> = _everConnected.asStateFlow()

    private val _consecutiveFailures = MutableStateFlow(0)
    val consecutiveFailures: StateFlow<Int> = _consecutiveFailures.asStateFlow()

    private var streamJob: Job? = null

    // "Live" = receiving frames. Watchdog goes false after LIVE_WINDOW_MS of
    // silence.
    private var liveWatcher: Job? = null
    private var lastFrameAt: Long = 0L

    // Active playlist being auto-rotated locally. null = showing a single scene.
    private var rotatingPlaylistId: String? = null
    private var rotationJob: Job? = null

    init {
        connect()
    }

    /** Open the live stream. Resilient: failures back off 3s and retry, with a
     * fresh access token refreshed on every attempt — so a server restart,
     * token expiry, or network drop auto-heals. An [UnpairedException] means
     * the pairing was revoked → clear tokens and show unpaired. */
    fun connect() {
        streamJob?.cancel()
        // The refresh token is read once per connect(). Every retry in the loop reuses it to mint
        // a new access token, which is saved beside the same refresh token.
        val refresh = tokens.refreshToken()
        if (refresh.isNullOrBlank()) {
            _state.value = LiveUiState.Unpaired
            return
        }
        _state.value = LiveUiState.Connecting
        streamJob = viewModelScope.launch {
            while (true) {
                try {
                    val fresh = auth.refresh(refresh)
                    tokens.save(fresh, refresh)
                    // A frame resets the failure streak even when it turns out to be a rotation or
                    // zoom-only update.
                    live.subscribe(fresh, deviceIds.get()).collect { frame ->
                        // Connect-failure counter: mark "ever connected" on
                        // first frame, reset the consecutive-failures streak.
                        if (!_everConnected.value) _everConnected.value = true
                        _consecutiveFailures.value = 0
                        onFrame(frame)
                    }
                    // Stream ended cleanly (server closed) — reconnect after a beat.
                } catch (e: UnpairedException) {
                    handleUnpaired()
                    return@launch
                } catch (e: Throwable) {
                    // Each failed refresh, subscribe or dropped stream counts once, so the streak
                    // climbs by one roughly every 3 s while disconnected.
                    _consecutiveFailures.value += 1
                    // fall through to retry
                }
                // This also runs after the stream completes normally, so a server-closed stream
                // reconnects after 3 s without counting as a failure.
                delay(3_000)
            }
        }
    }

    private fun handleUnpaired() {
        tokens.clear()
        liveWatcher?.cancel()
        liveWatcher = null
        _state.value = LiveUiState.Unpaired
    }

    private fun onFrame(frame: LiveFrame) {
        // Lightweight rotation push — just update the rotation, no scene change.
        frame.displayRotation?.let {
            _rotationPush.value = it
            // A rotation-only frame returns here, leaving the current scene, link or playlist
            // rotation untouched.
            return
        }

        // Link was zoom-tuned: patch the zoom of the link already on screen.
        if (frame.linkZoomOnly) {
            val cur = _state.value
            if (cur is LiveUiState.ShowingLink) {
                // A zoom-only frame is dropped when no link is on screen; it never creates a
                // ShowingLink state.
                _state.value = cur.copy(zoom = frame.linkZoom)
            }
            return
        }

        if (frame.linkUrl != null) {
            stopRotation()
            liveWatcher?.cancel()
            liveWatcher = null
            _state.value = LiveUiState.ShowingLink(frame.linkUrl, frame.linkZoom)
            return // Link replaces the scene entirely
        }

        val playlistId = frame.playlistId
        if (playlistId != null) {
            startRotation(playlistId)
            return
        }

        // Any plain scene frame ends a local playlist rotation before the scene is shown.
        stopRotation()

        if (frame.live) {
            lastFrameAt = System.currentTimeMillis()
            _state.value = LiveUiState.Showing(frame.scene, true)
            // At most one watchdog runs. Later live frames only move lastFrameAt forward, which
            // the running watchdog reads every 500 ms, so the scene drops to not-live 30 to 30.5 s
            // after the last live frame.
            if (liveWatcher?.isActive != true) {
                liveWatcher = viewModelScope.launch {
                    while (true) {
                        delay(500)
                        if (System.currentTimeMillis() - lastFrameAt >= LIVE_WINDOW_MS) {
                            (_state.value as? LiveUiState.Showing)?.let { cur ->
                                if (cur.isLive) _state.value = cur.copy(isLive = false)
                            }
                            // The watchdog exits after firing once; the next live frame starts a
                            // new one.
                            break
                        }
                    }
                }
            }
        } else {
            liveWatcher?.cancel()
            liveWatcher = null
            _state.value = LiveUiState.Showing(frame.scene, false)
        }
    }

    // ── Local playlist rotation ─────────────────────────────────────
    // Fetch the playlist (TV-authed) on each pass, then cycle the items' screen
    // docs on device, holding each for durationSeconds. Loops until an unpair
    // or a new push cancels it.
    private fun startRotation(playlistId: String) {
        // Repeated frames naming the playlist already rotating are ignored, so each push does not
        // restart the cycle from the first item.
        if (rotatingPlaylistId == playlistId && rotationJob?.isActive == true) return
        stopRotation()
        rotatingPlaylistId = playlistId
        _state.value = LiveUiState.Connecting

        rotationJob = viewModelScope.launch {
            val refresh = tokens.refreshToken()
            if (refresh.isNullOrBlank()) {
                _state.value = LiveUiState.Unpaired
                return@launch
            }
            try {
                while (true) {
                    val fresh = auth.refresh(refresh)
                    tokens.save(fresh, refresh)
                    val playlist: TvPlaylist = playlists.fetch(fresh, playlistId)
                    val played = rotateOnce(fresh, playlist)
                    // False when every item lacks a screenId or failed to load. Without this 30 s
                    // wait an empty playlist would re-fetch in a tight loop.
                    if (!played) {
                        // No loadable items — idle a beat, then retry.
                        _state.value = LiveUiState.Showing(Scene.EMPTY, false)
                        delay(30_000)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation from stopRotation or a new push ends the job instead of
                // falling into the Throwable branch below, which would restart rotation. This
                // imports java.util.concurrent.CancellationException, which kotlinx's cancellation
                // type aliases on the JVM.
                throw CancellationException()
            } catch (e: UnpairedException) {
                handleUnpaired()
            } catch (e: Throwable) {
                // Transient failure — back off and re-fetch.
                delay(5_000)
                // Restarts through startRotation rather than looping in place. This coroutine is
                // still active when the call runs, so the playlist id is cleared first to keep the
                // early-return guard from firing; stopRotation cancels this job and a fresh one
                // takes over, briefly showing Connecting.
                rotatingPlaylistId = null
                startRotation(playlistId)
            }
        }
    }

    /** Cycle once through the playlist items. Returns true if anything rendered. */
    private suspend fun rotateOnce(accessToken: String, playlist: TvPlaylist): Boolean {
        var anyPlayed = false
        for (item in playlist.items) {
            // Items without a screenId are skipped and take no display time.
            val screenId = item.screenId ?: continue
            val scene = runCatching {
                playlists.fetchScreenDocument(accessToken, screenId)
            }.getOrNull() ?: continue // skip a screen we can't load; keep rotating
            // The playlist id is carried in the state so the screen can tell rotation scenes from
            // pushed ones.
            _state.value = LiveUiState.Showing(scene, false, playlist.id)
            anyPlayed = true
            // Holds the scene for the item's duration; for example, durationSeconds = 15 waits 15
            // 000 ms. A duration of zero or less moves on immediately.
            delay(item.durationSeconds * 1000L)
        }
        return anyPlayed
    }

    private fun stopRotation() {
        rotationJob?.cancel()
        rotationJob = null
        rotatingPlaylistId = null
    }

    companion object {
        // Silence after which the scene is no longer marked live.
        private const val LIVE_WINDOW_MS = 30_000L
    }
}
