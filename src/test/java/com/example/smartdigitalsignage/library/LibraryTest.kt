/*
 * Checks the library for a paired TV against a mock API. It covers listing designs, assigning one
 * with OK, the view model's one-assignment-at-a-time rule with its kept error, and recovery after
 * a failed load. The route answers token refresh, the screen list, the TV's record, the live
 * stream and the assignment PUT, and any other path gets 404. Volatile fields let a test change
 * answers while the server thread serves, and a latch can hold an assignment open until the test
 * releases it.
 */
package com.example.smartdigitalsignage.library

import com.example.smartdigitalsignage.appContext
import com.example.smartdigitalsignage.awaitUntil
import com.example.smartdigitalsignage.data.network.TvScreenItem
import com.example.smartdigitalsignage.host.HostScreen
import com.example.smartdigitalsignage.host.TV_QUALIFIERS
import com.example.smartdigitalsignage.endTest
import com.example.smartdigitalsignage.json
import com.example.smartdigitalsignage.live.sse
import com.example.smartdigitalsignage.mockApi
import com.example.smartdigitalsignage.refreshed
import com.example.smartdigitalsignage.launchApp
import com.example.smartdigitalsignage.made
import com.example.smartdigitalsignage.ui.screens.ScreensUiState
import com.example.smartdigitalsignage.ui.screens.ScreensViewModel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * There are two designs, so one DPAD_RIGHT from the focused first tile reaches Coffee menu, the
 * second.
 */
private const val SCREENS = """{"screens":[
    {"id":"scr-a","name":"Lobby welcome","thumbnail_url":null,"updated_at":"2026-12-01T09:00:00Z"},
    {"id":"scr-b","name":"Coffee menu","thumbnail_url":null,"updated_at":null}]}"""
/**
 * The record names device dev-7, which matches the id in the assignment path the route answers.
 */
private const val ME = """{"device_id":"dev-7","assigned_screen_id":null,"assigned_thumbnail_url":null,"display_rotation":0}"""

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TV_QUALIFIERS)
class LibraryTest {
    private var server: MockWebServer? = null
    private val assigns = CopyOnWriteArrayList<RecordedRequest>()
    private val release = CountDownLatch(1)
    @Volatile private var assignStatus = 200
    @Volatile private var holdAssign = false
    @Volatile private var screensStatus = 200

    @After
    fun stop() {
        release.countDown()
        endTest(server)
    }

    private fun serve() {
        // Paths are matched without their query, so /tv/me and /tv/live answer whatever
        // device_identifier is sent.
        server = mockApi(paired = true) { request ->
            refreshed(request) ?: when (request.path!!.substringBefore('?')) {
                "/tv/screens" -> json(SCREENS, screensStatus)
                "/tv/me" -> json(ME)
                "/tv/live" -> sse()
                "/tv/devices/dev-7/screen" -> {
                    // The request is recorded before the hold, so the test can count it while it
                    // is still held.
                    assigns += request
                    if (holdAssign) release.await()
                    json("{}", assignStatus)
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    @Test
    fun menuShowsTheDesignsAndOkOnTheSecondTileAssignsIt() {
        serve()
        val app = launchApp()
        HostScreen.press(app.get(), "MENU")
        awaitUntil { "Coffee menu" in HostScreen.texts(app.get()) }
        assertTrue("Lobby welcome" in HostScreen.texts(app.get()))
        HostScreen.press(app.get(), "DPAD_RIGHT")
        HostScreen.press(app.get(), "DPAD_CENTER")
        // The library closes behind the blank splash, and this TV is assigned the design.
        awaitUntil { assigns.isNotEmpty() && "Library" !in HostScreen.texts(app.get()) }
        // single() also proves that exactly one assignment was sent.
        assertEquals("scr-b", JSONObject(assigns.single().body.readUtf8()).getString("screen_id"))
        assertEquals("PUT", assigns.single().method)
    }

    @Test
    fun oneAssignmentRunsAtATimeAndItsFailureIsKeptForTheList() {
        serve()
        holdAssign = true
        val vm = ScreensViewModel(appContext).made()
        awaitUntil { vm.state.value is ScreensUiState.Loaded }
        assertEquals(
            TvScreenItem("scr-a", "Lobby welcome", null, "2026-12-01T09:00:00Z"),
            (vm.state.value as ScreensUiState.Loaded).items.first(),
        )
        vm.assignToThisDevice("scr-a")
        vm.assignToThisDevice("scr-b")
        // The second call, made while scr-a is pending, is ignored: assigning still names scr-a,
        // and only one request reaches the server.
        assertEquals("scr-a", (vm.state.value as ScreensUiState.Loaded).assigning)
        // This is set before release, so the held request answers 500, which must then appear in
        // assignError.
        assignStatus = 500
        release.countDown()
        awaitUntil { (vm.state.value as ScreensUiState.Loaded).assigning == null }
        assertEquals(1, assigns.size)
        assertTrue((vm.state.value as ScreensUiState.Loaded).assignError!!.contains("500"))

        // A failed reload keeps the list on screen; the next assignment clears the old error.
        server!!.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: RecordedRequest) = json("{}", 503)
        }
        vm.refresh()
        // The old error is already gone when this call returns, before its PUT is answered.
        vm.assignToThisDevice(null)
        assertNull((vm.state.value as ScreensUiState.Loaded).assignError)
        awaitUntil { (vm.state.value as ScreensUiState.Loaded).assigning == null }
        assertEquals(2, (vm.state.value as ScreensUiState.Loaded).items.size)
    }

    @Test
    fun aLibraryThatCannotLoadShowsItsError() {
        screensStatus = 500
        serve()
        val app = launchApp()
        HostScreen.press(app.get(), "MENU")
        awaitUntil { HostScreen.texts(app.get()).any { it.startsWith("Couldn't load the library") } }
        assertFalse("Coffee menu" in HostScreen.texts(app.get()))

        // Once the server answers, leaving the library and opening it again loads the list.
        screensStatus = 200
        // CHANNEL_UP leaves the library for another tab. Coming back with CHANNEL_DOWN composes
        // HomeScreen again, and its effect reloads the list.
        HostScreen.press(app.get(), "CHANNEL_UP")
        awaitUntil { "Library" !in HostScreen.texts(app.get()) }
        HostScreen.press(app.get(), "CHANNEL_DOWN")
        awaitUntil { "Coffee menu" in HostScreen.texts(app.get()) }
    }
}
