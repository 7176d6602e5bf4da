package com.example.smartdigitalsignage

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.example.smartdigitalsignage.data.auth.TokenStore
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

val appContext: Application get() = RuntimeEnvironment.getApplication()

/** Lets background calls land and the main looper run (its clock moving [step] a turn) until [done]. */
fun awaitUntil(timeoutMs: Long = 10_000, step: Duration = Duration.ofMillis(10), done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(step)
    }
}

/** A mock signage API on loopback that the app's clients use by default (the API setting). */
fun mockApi(route: (RecordedRequest) -> MockResponse): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = route(request)
    }
    start()
    System.setProperty("signage.api.url", url("").toString().removeSuffix("/"))
}

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** Answers token refreshes for the stored session, as a paired TV's server does. */
fun refreshed(request: RecordedRequest): MockResponse? =
    if (request.path == "/tv/auth/refresh") json("""{"access_token":"access-2"}""") else null

fun storeSession() = TokenStore(appContext).save("access-1", "refresh-1")
