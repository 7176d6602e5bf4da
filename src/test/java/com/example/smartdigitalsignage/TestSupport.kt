package com.example.smartdigitalsignage

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.smartdigitalsignage.data.auth.TokenStore
import com.example.smartdigitalsignage.host.HostScreen
import kotlinx.coroutines.cancel
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

val appContext: Application get() = RuntimeEnvironment.getApplication()

/** Lets background calls land and the main looper run (its clock moving [step] a turn) until [done]. */
fun awaitUntil(timeoutMs: Long = 30_000, step: Duration = Duration.ofMillis(10), done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(step)
    }
}

private val leftovers = ArrayList<() -> Unit>()

/** Starts the app as the host does; [endTest] closes it. */
fun launchApp(): ActivityController<MainActivity> =
    HostScreen.launch().also { app -> leftovers += { if (!app.get().isDestroyed) app.pause().stop().destroy() } }

/** A view model that the test makes itself; [endTest] cancels its work. */
fun <T : ViewModel> T.made(): T = also { vm -> leftovers += { vm.viewModelScope.cancel() } }

/**
 * Ends what the test started and stops [server]: Robolectric keeps the main looper and the
 * preferences cache from test to test, so nothing may run on into the next one.
 */
fun endTest(server: MockWebServer?) {
    val started = leftovers.toList()
    leftovers.clear()
    started.forEach { it() }
    // Work left queued would be dropped between tests, and Compose would wait for it for ever.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    server?.shutdown()
}

/**
 * A mock signage API on loopback that the app's clients use by default (the API setting), for a
 * TV that is [paired] or not.
 */
fun mockApi(paired: Boolean = false, route: (RecordedRequest) -> MockResponse): MockWebServer = MockWebServer().apply {
    TokenStore(appContext).clear()
    if (paired) TokenStore(appContext).save("access-1", "refresh-1")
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

/** A small PNG of one solid [color], as an image server would send. */
fun pngOf(color: Int): ByteArray {
    val bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}
