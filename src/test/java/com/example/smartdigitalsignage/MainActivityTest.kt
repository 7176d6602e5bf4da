/*
 * Drives the whole app under Robolectric against a mock API, pressing remote keys and reading the
 * on-screen texts. It checks the pairing code, the pairing error and its retry, and tab
 * navigation. Each test installs its server before the lazy app is first touched, so the app's
 * clients start against that server. The @After hook closes the app and shuts the server down.
 */
package com.example.smartdigitalsignage

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.smartdigitalsignage.host.HostScreen
import com.example.smartdigitalsignage.host.TV_QUALIFIERS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TV_QUALIFIERS)
class MainActivityTest {
    private lateinit var server: MockWebServer

    @After
    fun stop() = endTest(server)

    private fun texts() = HostScreen.texts(app.get())
    /**
     * Lazy, so launching waits until the test has set up its server and signage.api.url points at
     * it.
     */
    private val app by lazy { launchApp() }

    private fun awaitingApproval() = mockApi { request ->
        if (request.path == "/tv/pairing/start") json("""{"code":"K7QP3XW9","expires_in":300}""")
        else json("""{"status":"pending"}""")
    }

    @Test
    fun startsOnThePairScreenWithTheServersCode() {
        server = awaitingApproval()
        awaitUntil { "K" in texts() }
        assertTrue("Pair your\nDisplay TV" in texts())
        assertTrue("Waiting for pair · expires in 5 mins" in texts())
        // The code's cells, left to right along the row of the first one.
        val cells = HostScreen.nodes(app.get()).mapNotNull { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text
                ?.takeIf { it.length == 1 }?.let { it to node.boundsInRoot }
        }
        // The K cell's bounds define the row. Single-character texts whose centre falls within its
        // vertical span count as the same row and are read left to right, which checks the dash in
        // its place between the halves.
        val row = cells.first { it.first == "K" }.second
        val code = cells.filter { it.second.center.y in row.top..row.bottom }.sortedBy { it.second.left }.map { it.first }
        assertEquals(listOf("K", "7", "Q", "P", "—", "3", "X", "W", "9"), code)
    }

    @Test
    fun withTheServerDownThePairingMessageShowsAndRetryAsksAgain() {
        server = mockApi { MockResponse().setResponseCode(502) }
        val message = "We couldn't reach the pairing server. Check the TV's network and try again."
        awaitUntil { message in texts() }
        // The count is taken before the press, so the wait below passes only on a request made
        // after OK.
        val asked = server.requestCount
        HostScreen.press(app.get(), "DPAD_CENTER")
        awaitUntil { server.requestCount > asked }
        // takeRequest yields requests in arrival order, so this checks the first request the app
        // made.
        assertEquals("/tv/pairing/start", server.takeRequest().path)
    }

    @Test
    fun menuOpensTheLibraryOnceAndTheChannelKeysStepThroughTheTabsWrapping() {
        server = awaitingApproval()
        awaitUntil { "K" in texts() }
        HostScreen.press(app.get(), "CHANNEL_DOWN")
        awaitUntil { "LIVE" in texts() } // wrapped from the first tab to the last, the live preview
        HostScreen.press(app.get(), "MEDIA_NEXT")
        awaitUntil { "Player · setup" in texts() } // and forward past the last one to Pair again
        HostScreen.press(app.get(), "MENU")
        awaitUntil { "Library" in texts() }
        HostScreen.press(app.get(), "CHANNEL_UP")
        awaitUntil { "No design to show" in texts() }
        HostScreen.press(app.get(), "MENU") // the library is open already: MENU is not taken again
        HostScreen.runFor(200)
        assertTrue("No design to show" in texts())
    }
}
