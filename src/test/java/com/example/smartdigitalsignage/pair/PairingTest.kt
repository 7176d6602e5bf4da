/*
 * Drives device pairing against a mock server. The view model starts a pairing, shows the code and
 * polls the status until approval or expiry, storing tokens on approval; the client maps a 401 on
 * refresh to UnpairedException. Tests read the JSON body and query of recorded requests to check
 * what the app sent. AtomicInteger counts polls because the dispatcher runs on the server's own
 * thread.
 */
package com.example.smartdigitalsignage.pair

import com.example.smartdigitalsignage.appContext
import com.example.smartdigitalsignage.awaitUntil
import com.example.smartdigitalsignage.data.auth.TokenStore
import com.example.smartdigitalsignage.data.auth.UnpairedException
import com.example.smartdigitalsignage.data.network.PairingClient
import com.example.smartdigitalsignage.endTest
import com.example.smartdigitalsignage.json
import com.example.smartdigitalsignage.made
import com.example.smartdigitalsignage.mockApi
import com.example.smartdigitalsignage.ui.pair.PairingUiState
import com.example.smartdigitalsignage.ui.pair.PairingViewModel
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private var server: MockWebServer? = null

    @After
    fun stop() {
        endTest(server)
    }

    @Test
    fun pairsOnceTheCodeIsApprovedAndStoresTheTokens() {
        // Counts status polls: the first two answer pending, and the third answers paired with
        // tokens.
        val polls = AtomicInteger()
        server = mockApi { request ->
            when (request.path!!.substringBefore('?')) {
                "/tv/pairing/start" -> json("""{"code":"ABCD2345","expires_in":300}""")
                "/tv/pairing/status" -> if (polls.incrementAndGet() < 3) json("""{"status":"pending"}""")
                else json("""{"status":"paired","access_token":"a1","refresh_token":"r1"}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        val vm = PairingViewModel(appContext).made()
        awaitUntil { vm.state.value is PairingUiState.Awaiting }
        assertEquals("ABCD2345", (vm.state.value as PairingUiState.Awaiting).code)
        // The first recorded request is the start call; its JSON body names the platform and a
        // non-blank device identifier.
        val start = JSONObject(server!!.takeRequest().body.readUtf8())
        assertEquals("android_tv", start.getString("platform"))
        assertTrue(start.getString("device_identifier").isNotBlank())

        awaitUntil(step = Duration.ofMillis(250)) { vm.state.value == PairingUiState.Paired }
        // Exactly three polls shows polling stops once the status is paired.
        assertEquals(3, polls.get())
        assertEquals("r1", TokenStore(appContext).refreshToken())
        // The next recorded request is the first status poll, carrying the code from the start
        // reply in its query.
        assertEquals("/tv/pairing/status?code=ABCD2345", server!!.takeRequest().path)
    }

    @Test
    fun aFailedStartShowsFailedAndACodePastItsExpiryEndsInExpired() {
        server = mockApi { json("""{"error":"down"}""", 503) }
        val vm = PairingViewModel(appContext).made()
        awaitUntil { vm.state.value is PairingUiState.Failed }
        // The failure message must include the HTTP status, here 503.
        assertTrue((vm.state.value as PairingUiState.Failed).message.contains("503"))

        // This code expires in 5 seconds and is never approved, so after vm.start() the state must
        // end in Failed("Pair code expired") with no session stored.
        server!!.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) =
                if (request.path == "/tv/pairing/start") json("""{"code":"ZZZZ9999","expires_in":5}""")
                else json("""{"status":"pending"}""")
        }
        vm.start()
        awaitUntil(step = Duration.ofMillis(250)) { vm.state.value == PairingUiState.Failed("Pair code expired") }
        assertFalse(TokenStore(appContext).hasSession())
    }

    @Test
    fun aRefreshRejectedWith401MeansUnpaired() {
        server = mockApi { json("""{"error":"revoked"}""", 401) }
        // Calls refresh on the client directly; a 401 must raise UnpairedException rather than
        // return.
        val thrown = runCatching { runBlocking { PairingClient().refresh("old") } }.exceptionOrNull()
        assertTrue(thrown is UnpairedException)
    }
}
