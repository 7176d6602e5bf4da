/*
 * Runs the whole signage UI in one Compose activity that picks a single full-screen pane on each
 * composition from the state of three view models. LiveViewModel's stream state chooses between a
 * link, the live preview, a playlist rotation and the assigned design. MeViewModel supplies the
 * identity: assigned screen, thumbnail and display rotation. PairingViewModel drives first-time
 * pairing. The tab index and the library flag are Compose state shared by the composition and
 * onKeyDown, so remote keys recompose the UI directly, while launched effects handle re-pairing,
 * identity refreshes, pushed rotations and the splash timeout.
 */
package com.example.smartdigitalsignage

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Surface
import com.example.smartdigitalsignage.data.auth.TokenStore
import com.example.smartdigitalsignage.data.scene.Scene
import com.example.smartdigitalsignage.nav.Screen
import com.example.smartdigitalsignage.ui.components.ReconnectingAlert
import com.example.smartdigitalsignage.ui.live.LiveUiState
import com.example.smartdigitalsignage.ui.live.LiveViewModel
import com.example.smartdigitalsignage.ui.me.MeUiState
import com.example.smartdigitalsignage.ui.me.MeViewModel
import com.example.smartdigitalsignage.ui.pair.PairingUiState
import com.example.smartdigitalsignage.ui.pair.PairingViewModel
import com.example.smartdigitalsignage.ui.render.SceneRenderer
import com.example.smartdigitalsignage.ui.screens.HomeScreen
import com.example.smartdigitalsignage.ui.screens.LinkScreen
import com.example.smartdigitalsignage.ui.screens.LivePreviewScreen
import com.example.smartdigitalsignage.ui.screens.OfflineScreen
import com.example.smartdigitalsignage.ui.screens.PairScreen
import com.example.smartdigitalsignage.ui.screens.SelectedDesignScreen
import com.example.smartdigitalsignage.ui.theme.SignageColors
import com.example.smartdigitalsignage.ui.theme.SmartDigitalSignageTheme
import com.example.smartdigitalsignage.ui.theme.Spacing
import kotlinx.coroutines.delay

private const val OFFLINE_FAILURE_THRESHOLD = 3

/**
 * Rotates [content] by [rotation] degrees about its center.
 *
 * For quarter turns (90, 270) the child is measured with swapped constraints so
 * it lays out in the rotated frame; it is then centered in the parent and
 * rotated with a graphics layer. The layout's own bounds always equal the
 * parent's maximum size.
 */
@Composable
private fun RotatedSurface(rotation: Int, content: @Composable () -> Unit) {
    // A zero rotation renders the content directly, with no extra layout or fill-max-size.
    if (rotation == 0) { content(); return }
    val policy = remember(rotation) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>, constraints: Constraints,
            ): MeasureResult {
                // Any angle other than 90 or 270, including 180, measures the child at the
                // parent's own size.
                val isQuarterTurn = rotation == 90 || rotation == 270
                val parentW = constraints.maxWidth
                val parentH = constraints.maxHeight
                // Swap constraints for quarter turns so the child is measured
                // in the rotated frame.
                val childConstraints = if (isQuarterTurn) {
                    // A 1920x1080 parent gives a fixed 1080x1920 child.
                    Constraints.fixed(parentH, parentW)
                } else {
                    Constraints.fixed(parentW, parentH)
                }
                // With no child, the layout still takes the parent's full size.
                val placeable = measurables.firstOrNull()?.measure(childConstraints)
                    ?: return layout(parentW, parentH) {}
                // Center the child's untransformed bounds in the parent;
                // rotationZ rotates the layer around its centre.
                return layout(parentW, parentH) {
                    // For 1080x1920 in 1920x1080, the offset is (420, -420). Turning about the
                    // centre then makes the child cover the parent exactly.
                    placeable.placeWithLayer(
                        x = (parentW - placeable.width) / 2,
                        y = (parentH - placeable.height) / 2,
                    ) { rotationZ = rotation.toFloat() }
                }
            }
        }
    }
    Layout(
        content        = content,
        modifier       = Modifier.fillMaxSize(),
        measurePolicy  = policy,
    )
}

/**
 * Holds only two pieces of UI state itself; everything else comes from the view models obtained
 * inside setContent.
 */
class MainActivity : ComponentActivity() {
    /**
     * Ordinal into Screen.entries, read in the final else branch to pick the tab screen. Every
     * write uses an ordinal or a modulo of the entry count, so the index lookup stays in range.
     */
    private var currentScreenIndex by mutableStateOf(0)
    // Set by the Menu/Back key to show the Home library over whatever is playing.
    private var showLibrary by mutableStateOf(false)

    /**
     * The session check runs before setContent, so the first composition already starts on the
     * right tab.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stored session skips the Pair screen and starts on Home.
        if (TokenStore(applicationContext).hasSession()) {
            currentScreenIndex = Screen.Home.ordinal
        }
        // The Surface's content lambda recomposes whenever any collected flow or either activity
        // state field changes, and each pass recomputes the pane flags from scratch.
        setContent {
            SmartDigitalSignageTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = RectangleShape,
                ) {
                    // viewModel() with no owner argument scopes each view model to this activity,
                    // so their state and open connections survive configuration changes.
                    val liveVm: LiveViewModel = viewModel()
                    val meVm: MeViewModel = viewModel()
                    val pairingVm: PairingViewModel = viewModel()
                    val liveState by liveVm.state.collectAsState()
                    val meState by meVm.state.collectAsState()
                    val pairingState by pairingVm.state.collectAsState()
                    // everConnected and consecutiveFailures tell a device that never reached the
                    // server apart from one that dropped mid-session. The first case gets the full
                    // Offline screen and the second gets only the reconnecting pill.
                    val everConnected by liveVm.everConnected.collectAsState()
                    val consecutiveFailures by liveVm.consecutiveFailures.collectAsState()
                    val rotationPush by liveVm.rotationPush.collectAsState()
                    // The live stream reports that the session is no longer valid.
                    val unpaired = liveState is LiveUiState.Unpaired
                    // A rotation pushed over the live stream is applied to the identity.
                    LaunchedEffect(rotationPush) {
                        // Keyed on the pushed value, so an identical value pushed again does not
                        // re-apply it, and a null value does nothing.
                        rotationPush?.let { meVm.applyRotation(it) }
                    }
                    // Display rotation from the loaded identity; RotatedSurface
                    // counter-rotates the rendered surface with it.
                    val displayRotation = (meState as? MeUiState.Loaded)?.me?.displayRotation ?: 0
                    // Tile-tap design pick → blank splash until the shown scene
                    // changes. sceneAtPick is the displayed scene captured at tap
                    // time; a differing current scene means the new design is up.
                    var transitioningTo by remember { mutableStateOf<String?>(null) }
                    // Both vars use remember rather than activity fields, so a pending splash is
                    // lost if the activity is recreated.
                    var sceneAtPick by remember { mutableStateOf<Scene?>(null) }
                    // The effect restarts on every liveState change while a pick is pending, which
                    // cancels and restarts the 2s delay. If the state emits Connecting 1.5s after
                    // the pick, the splash ends at 3.5s unless a new scene arrives first.
                    LaunchedEffect(transitioningTo, liveState) {
                        val pending = transitioningTo ?: return@LaunchedEffect
                        val current = (liveState as? LiveUiState.Showing)?.scene
                        // The comparison is by reference, so even a new Scene object equal to the
                        // old one ends the splash. If nothing was showing at tap time, sceneAtPick
                        // is null and the first Showing scene ends it. A non-Showing state such as
                        // a link leaves current null, and only the timeout clears the splash.
                        if (current != null && current !== sceneAtPick) {
                            transitioningTo = null
                            sceneAtPick = null
                        }
                        // Failsafe: if the new design never arrives, stop
                        // waiting after 2s.
                        if (pending == transitioningTo) {
                            delay(2000)
                            if (transitioningTo == pending) {
                                transitioningTo = null
                                sceneAtPick = null
                            }
                        }
                    }
                    // Re-pair: wipe the cached identity and drop back to the
                    // Pair screen with a freshly started pairing flow.
                    LaunchedEffect(unpaired) {
                        // Keyed on the Boolean, so this runs once on the change to Unpaired, not
                        // on every recomposition while it lasts. Closing the library and setting
                        // the Pair tab matter because every pane flag is already false while
                        // unpaired, which leaves the tab branch to render.
                        if (unpaired) {
                            meVm.clear()
                            showLibrary = false
                            currentScreenIndex = Screen.Pair.ordinal
                            pairingVm.start()
                        }
                    }
                    // Showing carries the scene together with its isLive and playlistId markers;
                    // both pane flags below read from it.
                    val showing = liveState as? LiveUiState.Showing
                    // ShowingLink → fullscreen view of the saved URL. Yields to
                    // the library.
                    val showingLink = liveState as? LiveUiState.ShowingLink
                    // Pane priority follows from the chained negations: link, then live preview,
                    // then rotation, then the assigned-design fallback. Each flag excludes the
                    // ones above it, and an open library suppresses them all.
                    val shouldShowLink = !unpaired && !showLibrary && showingLink != null
                    // LIVE pane, below the library and the link.
                    val shouldShowLivePreview = !unpaired && !showLibrary && !shouldShowLink &&
                        showing != null && showing.isLive
                    // Rotation: the shown scene belongs to a playlist.
                    val shouldShowRotation = !unpaired && !showLibrary && !shouldShowLink &&
                        showing?.playlistId != null
                    // The assigned screen counts only once the identity has Loaded; while it
                    // loads, the fallback pane stays off.
                    val assignedScreenId = (meState as? MeUiState.Loaded)?.me?.assignedScreenId
                    val hasAssignedScreen = assignedScreenId != null
                    // Selected Design renders the assigned screen when no other
                    // pane has taken over.
                    val shouldFallbackToSelectedDesign = !unpaired && !showLibrary && !shouldShowLink && !shouldShowLivePreview && !shouldShowRotation && hasAssignedScreen
                    // Any of the assigned-content panes; these outrank the
                    // offline screen.
                    val showingLiveSurface = shouldShowLink || shouldShowLivePreview || shouldFallbackToSelectedDesign || shouldShowRotation
                    // Pairing counts as offline only for an unpaired device, so a pairing failure
                    // on a device that holds a session never shows the pairing message.
                    val pairingOffline = !TokenStore(applicationContext).hasSession() && pairingState is PairingUiState.Failed
                    // Offline = we have a session but have never connected and
                    // the stream has failed at least 3 times in a row.
                    val liveOffline = TokenStore(applicationContext).hasSession() &&
                        !everConnected && consecutiveFailures >= OFFLINE_FAILURE_THRESHOLD
                    // If any assigned-content pane can render, Offline is never shown, even with
                    // three or more failures.
                    val showOffline = !showingLiveSurface && (pairingOffline || liveOffline)
                    // Non-blocking "reconnecting" pill: only after a prior
                    // connection while retries are failing. Mutually exclusive
                    // with the full Offline screen.
                    val showReconnectingPill =
                        !showOffline && !unpaired && everConnected && consecutiveFailures > 0

                    // Refresh the identity whenever a non-live scene is shown;
                    // live scenes share a single key so updates don't re-fire it.
                    val renderKey = when {
                        // Every live scene maps to the same Unit key, so frames of a live stream
                        // don't refresh the identity.
                        showing?.isLive == true -> Unit
                        // Non-live scenes key by the scene object itself, so each newly shown
                        // scene triggers one refresh. Null state yields a null key, and the check
                        // below does nothing then.
                        showing != null -> showing.scene
                        else -> null
                    }
                    LaunchedEffect(renderKey) {
                        // Reads showing from the composition that changed the key. This guard also
                        // covers the first run with a null key.
                        if (showing != null && !showing.isLive) meVm.refresh()
                    }

                    // Whole custom-rendered surface, rotated by displayRotation.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                      RotatedSurface(displayRotation) {
                        // Offline takes over the rotated surface completely, and the splash and
                        // content branches below are skipped.
                        if (showOffline) {
                            OfflineScreen(
                                onRetry = {
                                    if (pairingOffline) {
                                        // Pairing flow died; start it again.
                                        pairingVm.start()
                                    } else {
                                        // Live stream died — re-fire both
                                        // the connection and the identity refresh.
                                        liveVm.connect()
                                        // Both calls are needed because the Offline state depends
                                        // on stream failures, while the panes that can replace it
                                        // depend on the identity's assigned screen.
                                        meVm.refresh()
                                    }
                                },
                                detail = if (pairingOffline)
                                    "We couldn't reach the pairing server. Check the TV's network and try again."
                                else
                                    "Can't reach the signage server. The TV will keep retrying in the background.",
                                isRetrying = when {
                                    // "Retrying" only while a pairing attempt is
                                    // starting, or the live stream is connecting
                                    // and hasn't yet rolled 3+ failures.
                                    pairingState is PairingUiState.Starting -> true
                                    liveOffline && liveState is LiveUiState.Connecting && consecutiveFailures < OFFLINE_FAILURE_THRESHOLD -> true
                                    else -> false
                                },
                            )
                        } else when {
                            // Tile-tap design pick in flight → blank splash that
                            // covers whatever was rendering.
                            transitioningTo != null -> Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(SignageColors.surfaceBase),
                            )
                            // shouldShowLink already requires showingLink != null, so the
                            // assertion holds, and the smart cast then allows showingLink.zoom.
                            shouldShowLink -> LinkScreen(
                                url = showingLink!!.url,
                                zoom = showingLink.zoom,
                            )
                            // shouldShowLivePreview already requires showing != null.
                            shouldShowLivePreview -> LivePreviewScreen(
                                scene = showing!!.scene,
                            )
                            // A non-null playlistId implies showing is non-null, so the assertion
                            // holds here too.
                            shouldShowRotation -> SceneRenderer(
                                scene = showing!!.scene,
                            )
                            // Render the shown scene if there is one; otherwise
                            // show the assigned thumbnail.
                            shouldFallbackToSelectedDesign -> {
                                // Reached when an assigned screen exists but no Showing scene is
                                // available, for example while the stream is still connecting.
                                val scene = showing?.scene
                                if (scene != null) {
                                    SceneRenderer(
                                        scene = scene,
                                    )
                                } else {
                                    // hasAssignedScreen already forced a Loaded identity, but the
                                    // thumbnail URL itself may still be null.
                                    val thumb = (meState as? MeUiState.Loaded)?.me?.assignedThumbnailUrl
                                    SelectedDesignScreen(
                                        thumbnailUrl = thumb,
                                    )
                                }
                            }
                            else -> when (Screen.entries[currentScreenIndex]) {
                                // The tab switches first; the connection and identity refresh then
                                // start the flow that later lets the content panes take over.
                                Screen.Pair -> PairScreen(
                                    onPaired = {
                                        currentScreenIndex = Screen.Home.ordinal
                                        liveVm.connect()
                                        meVm.refresh()
                                    },
                                )
                                // Closing the library releases the content panes, and the splash
                                // set here covers them until the chosen design shows up or the 2s
                                // timeout passes.
                                Screen.Home -> HomeScreen(
                                    onSetAsScreenDesign = { id ->
                                        sceneAtPick = (liveState as? LiveUiState.Showing)?.scene
                                        transitioningTo = id
                                        showLibrary = false
                                    },
                                )
                                // Matches the fallback pane, so stepping to this tab with the
                                // channel keys looks the same as the automatic fallback.
                                Screen.SelectedDesign -> {
                                    val scene = showing?.scene
                                    if (scene != null) {
                                        SceneRenderer(
                                            scene = scene,
                                        )
                                    } else {
                                        val thumb = (meState as? MeUiState.Loaded)?.me?.assignedThumbnailUrl
                                        SelectedDesignScreen(
                                            thumbnailUrl = thumb,
                                        )
                                    }
                                }
                                // This tab shows the current scene whether or not it is live.
                                Screen.LivePreview ->
                                    // No scene yet → preview in its empty state.
                                    LivePreviewScreen(
                                        scene = showing?.scene ?: Scene.EMPTY,
                                    )
                            }
                        }
                      }
                        if (showReconnectingPill) {
                            // The pill is a sibling of RotatedSurface, aligned to the outer Box's
                            // top-end corner. With one failure, detail is null; with three
                            // failures, it reads "attempt 3".
                            ReconnectingAlert(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(Spacing.lg),
                                detail = if (consecutiveFailures > 1) "attempt $consecutiveFailures" else null,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Remote keys only change the two state fields; the composition then works out what those
     * changes mean.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Menu / Back → show the library on the Home tab; a second press
            // falls through to the default handling.
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_MENU,
            -> {
                // Nothing here ever resets showLibrary. It goes false only when a design is picked
                // or the device is unpaired, so while the library stays open every Back or Menu
                // press goes to the default handling.
                if (!showLibrary) {
                    showLibrary = true
                    currentScreenIndex = Screen.Home.ordinal
                    return true
                }
            }
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_CHANNEL_UP,
            -> {
                // Wraps forward past the last tab. From the last index with four entries, (3 + 1)
                // % 4 = 0. The result only shows on screen when the tab branch is rendering.
                currentScreenIndex = (currentScreenIndex + 1) % Screen.entries.size
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_CHANNEL_DOWN,
            -> {
                // Adding the entry count before the modulo keeps the value non-negative. From
                // index 0 with four entries, (0 − 1 + 4) % 4 = 3.
                currentScreenIndex =
                    (currentScreenIndex - 1 + Screen.entries.size) % Screen.entries.size
                return true
            }
        }
        // Any other key, and Back or Menu while the library is already open, goes to the default
        // activity handling.
        return super.onKeyDown(keyCode, event)
    }

}
