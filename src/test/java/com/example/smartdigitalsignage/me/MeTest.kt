/*
 * Checks the device-identity feature: the view model that loads /tv/me, keeps its last good value
 * on errors and applies rotation pushes, and the launched app's drawing of an assigned screen's
 * thumbnail or fallback message. serve() routes paths to canned answers. The volatile fields
 * meStatus and me let a test change the /tv/me reply while the dispatcher keeps serving. Native
 * graphics and TV qualifiers let tests read back pixels and layout bounds.
 */
package com.example.smartdigitalsignage.me

import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.smartdigitalsignage.appContext
import com.example.smartdigitalsignage.awaitUntil
import com.example.smartdigitalsignage.data.auth.DeviceIdProvider
import com.example.smartdigitalsignage.data.auth.TokenStore
import com.example.smartdigitalsignage.data.network.TvMe
import com.example.smartdigitalsignage.host.HostScreen
import com.example.smartdigitalsignage.host.TV_QUALIFIERS
import com.example.smartdigitalsignage.endTest
import com.example.smartdigitalsignage.json
import com.example.smartdigitalsignage.live.sse
import com.example.smartdigitalsignage.mockApi
import com.example.smartdigitalsignage.pngOf
import com.example.smartdigitalsignage.refreshed
import com.example.smartdigitalsignage.launchApp
import com.example.smartdigitalsignage.made
import com.example.smartdigitalsignage.ui.me.MeUiState
import com.example.smartdigitalsignage.ui.me.MeViewModel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TV_QUALIFIERS)
class MeTest {
    private var server: MockWebServer? = null
    /**
     * Volatile because the mock server's dispatcher reads it on its own thread while the test
     * writes it.
     */
    @Volatile private var meStatus = 200
    @Volatile private var me = """{"device_id":"dev-7","assigned_screen_id":"scr-1","assigned_thumbnail_url":null,"display_rotation":0}"""

    @After
    fun stop() {
        endTest(server)
    }

    private fun serve() {
        server = mockApi(paired = true) { request ->
            refreshed(request) ?: when (request.path!!.substringBefore('?')) {
                "/tv/me" -> json(me, meStatus)
                "/tv/live" -> sse()
                "/thumb.png" -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(pngOf(Color.RED)))
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    @Test
    fun loadsTheIdentityKeepsItOnErrorsAndAppliesPushedRotations() {
        serve()
        val vm = MeViewModel(appContext).made()
        val loaded = MeUiState.Loaded(TvMe("dev-7", "scr-1", null, 0))
        awaitUntil { vm.state.value == loaded }
        // Runs takeRequest twice; the second recorded request is the /tv/me fetch checked below.
        val request = server!!.run { takeRequest(); takeRequest() }
        assertEquals("/tv/me?device_identifier=${DeviceIdProvider(appContext).get()}", request.path)
        assertEquals("Bearer access-2", request.getHeader("Authorization"))

        // With /tv/me now answering 500, a refresh must leave the loaded identity in place.
        // Waiting for four recorded requests, then running 100 ms, ensures the failing fetch was
        // handled before the state check.
        meStatus = 500
        vm.refresh()
        awaitUntil { server!!.requestCount == 4 }
        HostScreen.runFor(100)
        assertEquals(loaded, vm.state.value)

        // applyRotation patches only the loaded value's displayRotation. After clear() the state
        // is Idle and a rotation has nothing to apply to.
        vm.applyRotation(180)
        assertEquals(180, (vm.state.value as MeUiState.Loaded).me.displayRotation)
        vm.clear()
        vm.applyRotation(90)
        assertEquals(MeUiState.Idle, vm.state.value)
    }

    @Test
    fun aRevokedPairingClearsTheSession() {
        server = mockApi(paired = true) { json("{}", 401) }
        val vm = MeViewModel(appContext).made()
        // Waits for the first request, then for the stored session to vanish; the state must stay
        // Idle because no identity ever loaded.
        awaitUntil { server!!.requestCount == 1 }
        awaitUntil { !TokenStore(appContext).hasSession() }
        assertEquals(MeUiState.Idle, vm.state.value)
    }

    @Test
    fun anAssignedScreenShowsItsThumbnailOrTheFallbackTurnedByTheDisplayRotation() {
        serve()
        // Rotation 90 turns the fallback message a quarter turn, so its bounds come out taller
        // than wide.
        me = me.replace("\"display_rotation\":0", "\"display_rotation\":90")
        val app = launchApp()
        awaitUntil { "No design to show" in HostScreen.texts(app.get()) }
        val fallback = HostScreen.nodes(app.get()).first {
            it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == "No design to show"
        }.boundsInRoot
        assertTrue("the message is turned a quarter", fallback.height > fallback.width)
        // The first activity is torn down before the /tv/me answer gains a thumbnail URL, so the
        // second launch sees the new answer.
        app.pause().stop().destroy()

        me = """{"device_id":"dev-7","assigned_screen_id":"scr-1","assigned_thumbnail_url":"${server!!.url("/thumb.png")}","display_rotation":0}"""
        val again = launchApp()
        // The screen centre turns red once the thumbnail, a red PNG, is drawn; the fallback text
        // must then be gone.
        awaitUntil { HostScreen.capture(again.get()).getPixel(960, 540) == Color.RED }
        assertFalse("No design to show" in HostScreen.texts(again.get()))
    }
}
