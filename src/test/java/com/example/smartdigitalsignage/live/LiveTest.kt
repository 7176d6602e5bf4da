/*
 * Exercises the live path against a local mock server. It covers three layers: frame JSON parsing,
 * the client that turns a server-sent event stream into parsed frames, and the view model that
 * turns those frames into UI state, rotation pushes and connection counters. Each test installs
 * its own dispatcher through mockApi and keeps the server in a field so the @After hook can hand
 * it to endTest. View-model tests poll state flows with awaitUntil rather than sleeping for fixed
 * times.
 */
package com.example.smartdigitalsignage.live

import com.example.smartdigitalsignage.appContext
import com.example.smartdigitalsignage.awaitUntil
import com.example.smartdigitalsignage.data.auth.TokenStore
import com.example.smartdigitalsignage.data.auth.UnpairedException
import com.example.smartdigitalsignage.data.network.LiveClient
import com.example.smartdigitalsignage.data.scene.SceneJson
import com.example.smartdigitalsignage.data.scene.TextNode
import com.example.smartdigitalsignage.endTest
import com.example.smartdigitalsignage.json
import com.example.smartdigitalsignage.mockApi
import com.example.smartdigitalsignage.refreshed
import com.example.smartdigitalsignage.launchApp
import com.example.smartdigitalsignage.made
import com.example.smartdigitalsignage.ui.live.LiveUiState
import com.example.smartdigitalsignage.ui.live.LiveViewModel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Server-sent events carrying [frames], one `data:` line each; the stream then ends. */
fun sse(vararg frames: String): MockResponse = MockResponse()
    .setHeader("Content-Type", "text/event-stream")
    .setBody(": hello\n\n" + frames.joinToString("") { "data: $it\n\n" })

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    // Nullable because the parsing test never starts a server; endTest then receives null.
    private var server: MockWebServer? = null

    @After
    fun stop() {
        endTest(server)
    }

    @Test
    fun sceneJsonReadsEveryFrameForm() {
        // The document frame mixes a text node, a widget node and a node of an unknown type; the
        // assertions expect two of the three nodes to remain, the text node first, with its
        // fontStyle string kept as written.
        val scene = SceneJson.parseLiveFrame(
            """{"document":{"background":"#fff","nodes":[{"id":"t","type":"text","text":"Hi","fontStyle":"700"},
               {"id":"w","type":"widget","widget":{"kind":"clock"}},{"id":"x","type":"unknown"}]},"live":true,"playlist_id":"pl-1"}"""
        )!!
        assertTrue(scene.live)
        assertEquals("pl-1", scene.playlistId)
        assertEquals("700", (scene.scene.nodes[0] as TextNode).fontStyle)
        assertEquals(2, scene.scene.nodes.size)

        // A plain link frame carries its URL and zoom and is not flagged zoom-only.
        val link = SceneJson.parseLiveFrame("""{"type":"link","url":"https://example.org","zoom":1.2}""")!!
        assertEquals("https://example.org" to 1.2, link.linkUrl to link.linkZoom)
        assertFalse(link.linkZoomOnly)
        // Zoom is clamped: 3 comes back as 1.5 and 0.1 as 0.5. A document frame that carries a
        // zoom field still reports 1.0.
        val zoom = SceneJson.parseLiveFrame("""{"type":"link_zoom","zoom":3}""")!!
        assertEquals(true to 1.5, zoom.linkZoomOnly to zoom.linkZoom)
        assertEquals(0.5, SceneJson.parseLiveFrame("""{"type":"link_zoom","zoom":0.1}""")!!.linkZoom, 0.0)
        assertEquals(1.0, SceneJson.parseLiveFrame("""{"document":{},"zoom":1.4}""")!!.linkZoom, 0.0)

        // Rotation 270 passes through, while 45 yields a null rotation even though the frame
        // itself still parses.
        assertEquals(270, SceneJson.parseLiveFrame("""{"type":"display_rotation","display_rotation":270}""")!!.displayRotation)
        assertNull(SceneJson.parseLiveFrame("""{"type":"display_rotation","display_rotation":45}""")!!.displayRotation)
        // An explicit null playlist_id parses to null, and text that is not JSON yields null for
        // the whole frame.
        assertNull(SceneJson.parseLiveFrame("""{"playlist_id":null}""")!!.playlistId)
        assertNull(SceneJson.parseLiveFrame("not json"))
    }

    @Test
    fun liveClientEmitsParsedFramesInOrderAndEndsWithTheStream() {
        // The middle frame is malformed. Two frames come out of three, in order, so a broken frame
        // is skipped rather than ending the stream. toList returns once the mock body ends.
        server = mockApi { sse("""{"type":"link","url":"https://a.example"}""", "{broken", """{"type":"link_zoom","zoom":0.8}""") }
        val frames = runBlocking { LiveClient().subscribe("access-1", "tv-1").toList() }
        assertEquals(listOf("https://a.example", null), frames.map { it.linkUrl })
        assertTrue(frames[1].linkZoomOnly)
        // The first recorded request is the subscription: the device identifier goes in the query
        // and the access token in a bearer header.
        val request = server!!.takeRequest()
        assertEquals("/tv/live?device_identifier=tv-1", request.path)
        assertEquals("Bearer access-1", request.getHeader("Authorization"))

        // With every answer now a 401, collecting the subscription must throw UnpairedException
        // rather than complete as an empty flow.
        server!!.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = json("{}", 401)
        }
        val thrown = runCatching { runBlocking { LiveClient().subscribe("gone", "tv-1").toList() } }.exceptionOrNull()
        assertTrue(thrown is UnpairedException)
    }

    @Test
    fun aLinkFrameShowsTheLinkAndALaterZoomFramePatchesIt() {
        // When refreshed returns null for a request, that request gets the three-frame stream
        // instead.
        server = mockApi(paired = true) { request ->
            refreshed(request) ?: sse("""{"type":"link","url":"https://a.example","zoom":1.0}""",
                """{"type":"display_rotation","display_rotation":90}""", """{"type":"link_zoom","zoom":1.25}""")
        }
        val vm = LiveViewModel(appContext).made()
        // Zoom 1.25 appears only after the last frame is applied; the zoom-only frame patches the
        // shown link's zoom and keeps its URL.
        awaitUntil { (vm.state.value as? LiveUiState.ShowingLink)?.zoom == 1.25 }
        // The rotation-only frame between them changed nothing but the pushed rotation.
        assertEquals(LiveUiState.ShowingLink("https://a.example", 1.25), vm.state.value)
        assertEquals(90, vm.rotationPush.value)
        assertTrue(vm.everConnected.value)
        // The second recorded request must carry the bearer token access-2.
        assertEquals("Bearer access-2", server!!.takeRequest().let { server!!.takeRequest() }.getHeader("Authorization"))
    }

    @Test
    @Config(instrumentedPackages = ["com.example.smartdigitalsignage.ui.live"]) // its wall clock follows the looper's
    fun aLiveSceneIsLiveUntilThirtySecondsPassWithoutFrames() {
        // Counts stream connections so that only the first carries a live frame; every reconnect
        // gets an empty stream.
        val streams = java.util.concurrent.atomic.AtomicInteger()
        server = mockApi(paired = true) { request ->
            refreshed(request) ?: if (streams.getAndIncrement() == 0) sse("""{"document":{"nodes":[]},"live":true}""") else sse()
        }
        val vm = LiveViewModel(appContext).made()
        awaitUntil { (vm.state.value as? LiveUiState.Showing)?.isLive == true }
        // Polls in 500 ms steps until isLive turns false. Since every later stream is empty, only
        // time passing without frames can cause this.
        awaitUntil(step = java.time.Duration.ofMillis(500)) { (vm.state.value as? LiveUiState.Showing)?.isLive == false }
    }

    @Test
    fun aRevokedPairingClearsTheSessionAndShowsUnpaired() {
        // Every request, whatever its path, gets a 401 revoked answer.
        server = mockApi(paired = true) { json("""{"error":"revoked"}""", 401) }
        val vm = LiveViewModel(appContext).made()
        awaitUntil { vm.state.value == LiveUiState.Unpaired }
        // The revoked answer must also wipe the stored session, not only change the UI state.
        assertFalse(TokenStore(appContext).hasSession())
    }

    @Test
    fun failuresCountUpEveryThreeSecondsWhileTheServerIsDown() {
        // A 502 on every request means no stream ever opens.
        server = mockApi(paired = true) { MockResponse().setResponseCode(502) }
        val vm = LiveViewModel(appContext).made()
        // At least three counted failures shows the retry loop keeps going. The state stays
        // Connecting and everConnected stays false.
        awaitUntil(step = java.time.Duration.ofMillis(200)) { vm.consecutiveFailures.value >= 3 }
        assertFalse(vm.everConnected.value)
        assertEquals(LiveUiState.Connecting, vm.state.value)
    }
}
