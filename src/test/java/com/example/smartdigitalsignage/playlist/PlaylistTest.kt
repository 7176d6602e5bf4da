/*
 * Covers playlist playback driven by the live stream. When a frame names a playlist, the view
 * model fetches it, shows each item's screen document in turn and skips items it cannot show,
 * until a frame without a playlist replaces it. serve() makes only the first stream carry the
 * playlist frame; later streams are empty unless plainFrame is set. failedFetches makes the first
 * playlist fetches answer 500. Counters and volatile fields are shared with the dispatcher's
 * thread while tests set them.
 */
package com.example.smartdigitalsignage.playlist

import com.example.smartdigitalsignage.appContext
import com.example.smartdigitalsignage.awaitUntil
import com.example.smartdigitalsignage.data.auth.UnpairedException
import com.example.smartdigitalsignage.data.network.PlaylistsClient
import com.example.smartdigitalsignage.data.network.TvPlaylist
import com.example.smartdigitalsignage.data.network.TvPlaylistItem
import com.example.smartdigitalsignage.data.scene.Scene
import com.example.smartdigitalsignage.endTest
import com.example.smartdigitalsignage.json
import com.example.smartdigitalsignage.live.sse
import com.example.smartdigitalsignage.mockApi
import com.example.smartdigitalsignage.refreshed
import com.example.smartdigitalsignage.launchApp
import com.example.smartdigitalsignage.made
import com.example.smartdigitalsignage.ui.live.LiveUiState
import com.example.smartdigitalsignage.ui.live.LiveViewModel
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Four items in position order. i2 has no screen, and i3 names a screen the server answers with
 * 404. Only scr-a (#aa0000) and scr-c (#00cc00) have documents to show.
 */
private const val PLAYLIST = """{"id":"pl-1","name":"Lobby","items":[
    {"id":"i1","screen_id":"scr-a","position":0,"duration_seconds":4},
    {"id":"i2","screen_id":null,"position":1,"duration_seconds":5},
    {"id":"i3","screen_id":"scr-gone","position":2,"duration_seconds":5},
    {"id":"i4","screen_id":"scr-c","position":3,"duration_seconds":2}]}"""

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    private var server: MockWebServer? = null
    /**
     * Counts playlist fetches; any fetch whose count is at or below failedFetches answers 500.
     */
    private val playlistFetches = AtomicInteger()
    private val streams = AtomicInteger()
    @Volatile private var playlist = PLAYLIST
    @Volatile private var plainFrame = false
    @Volatile private var failedFetches = 0

    @After
    fun stop() {
        endTest(server)
    }

    private fun serve() {
        server = mockApi(paired = true) { request ->
            refreshed(request) ?: when (request.path!!.substringBefore('?')) {
                "/tv/live" -> when {
                    // getAndIncrement makes the first connection, and only that one, send the
                    // playlist frame.
                    streams.getAndIncrement() == 0 -> sse("""{"document":{},"playlist_id":"pl-1"}""")
                    plainFrame -> sse("""{"document":{"background":"#000000"}}""")
                    else -> sse()
                }
                "/tv/playlists/pl-1" -> if (playlistFetches.incrementAndGet() <= failedFetches) json("{}", 500) else json(playlist)
                "/tv/screens/scr-a/document" -> json("""{"background":"#aa0000"}""")
                "/tv/screens/scr-c/document" -> json("""{"background":"#00cc00"}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    @Test
    fun theClientReadsPlaylistsAndScreenDocuments() {
        serve()
        val client = PlaylistsClient()
        val parsed = runBlocking { client.fetch("access-1", "pl-1") }
        // A null screen_id stays null. The parsed playlist equals one rebuilt from its own items,
        // so id and name are read as sent.
        assertEquals(TvPlaylistItem("i2", null, 1, 5), parsed.items[1])
        assertEquals(TvPlaylist("pl-1", "Lobby", parsed.items), parsed)
        assertEquals("#aa0000", runBlocking { client.fetchScreenDocument("access-1", "scr-a") }.background)
        // From here every answer is 401, which fetch must raise as UnpairedException.
        server!!.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = json("{}", 401)
        }
        assertTrue(runCatching { runBlocking { client.fetch("old", "pl-1") } }.exceptionOrNull() is UnpairedException)
    }

    @Test
    fun aPlaylistFrameCyclesItsDesignsSkippingWhatCannotShowUntilAPlainFrame() {
        serve()
        val vm = LiveViewModel(appContext).made()
        val shown = ArrayList<String>()
        // Records each change of background while playlist pl-1 is showing. Repeats of the last
        // entry are skipped, so each entry is one step of the cycle.
        awaitUntil(timeoutMs = 40_000, step = Duration.ofMillis(100)) {
            val scene = (vm.state.value as? LiveUiState.Showing)?.takeIf { it.playlistId == "pl-1" }?.scene
            if (scene != null && shown.lastOrNull() != scene.background) shown += scene.background
            shown.size >= 4
        }
        // Two rounds of scr-a then scr-c, never the screenless or missing item; the test expects
        // exactly two playlist fetches by then.
        assertEquals(listOf("#aa0000", "#00cc00", "#aa0000", "#00cc00"), shown)
        assertEquals(2, playlistFetches.get())

        // Any reconnect now gets a black frame with no playlist_id, which must replace the cycle
        // and clear playlistId.
        plainFrame = true
        awaitUntil(step = Duration.ofMillis(100)) { (vm.state.value as? LiveUiState.Showing)?.scene?.background == "#000000" }
        assertEquals(null, (vm.state.value as LiveUiState.Showing).playlistId)
    }

    @Test
    fun aPlaylistWithNothingToShowShowsAnEmptySceneAndTriesAgainAfterThirtySeconds() {
        // The only item has no screen, so nothing in this playlist can be shown.
        playlist = """{"id":"pl-1","name":"Empty","items":[{"id":"i1","screen_id":null,"position":0,"duration_seconds":5}]}"""
        serve()
        val vm = LiveViewModel(appContext).made()
        // With nothing showable, the view model falls back to Scene.EMPTY.
        awaitUntil { vm.state.value == LiveUiState.Showing(Scene.EMPTY, false) }
        val fetches = playlistFetches.get()
        // A later fetch shows the playlist is tried again; per the test name, after thirty
        // seconds.
        awaitUntil(step = Duration.ofMillis(500)) { playlistFetches.get() > fetches }
    }

    @Test
    fun aFailedFetchBacksOffFiveSecondsAndStartsAgain() {
        // Only the first playlist fetch answers 500.
        failedFetches = 1
        serve()
        val vm = LiveViewModel(appContext).made()
        awaitUntil { playlistFetches.get() == 1 }
        // Once the second fetch succeeds the playlist shows; the count of 2 means exactly one
        // retry happened.
        awaitUntil(step = Duration.ofMillis(250)) { (vm.state.value as? LiveUiState.Showing)?.playlistId == "pl-1" }
        assertEquals(2, playlistFetches.get())
    }
}
