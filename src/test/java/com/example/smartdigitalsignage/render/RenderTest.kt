/*
 * Checks that scenes and widgets draw correctly. It covers widget text formatting, weather fetched
 * from a URL held in a system property, a full pushed scene drawn by the launched app, and
 * standalone composables for border indication, the coffee menu, video and links. Native graphics
 * and TV qualifiers let captured pixels be compared at known coordinates. show() hosts a
 * composable in a fresh activity, and findView walks the view tree to reach the platform views
 * inside the composed content.
 */
package com.example.smartdigitalsignage.render

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.media3.ui.PlayerView
import androidx.tv.material3.BorderIndication
import androidx.tv.material3.ExperimentalTvMaterial3Api
import com.example.smartdigitalsignage.awaitUntil
import com.example.smartdigitalsignage.data.scene.ClockFormat
import com.example.smartdigitalsignage.data.scene.ClockWidget
import com.example.smartdigitalsignage.data.scene.Scene
import com.example.smartdigitalsignage.data.scene.SceneVideo
import com.example.smartdigitalsignage.data.scene.WeatherUnits
import com.example.smartdigitalsignage.data.scene.WeatherWidget
import com.example.smartdigitalsignage.data.scene.WidgetConfig
import com.example.smartdigitalsignage.data.scene.WidgetNode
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
import com.example.smartdigitalsignage.ui.components.CoffeeMenuRender
import com.example.smartdigitalsignage.ui.render.SceneRenderer
import com.example.smartdigitalsignage.ui.render.WeatherObservation
import com.example.smartdigitalsignage.ui.render.fetchWeather
import com.example.smartdigitalsignage.ui.render.formatWidget
import com.example.smartdigitalsignage.ui.screens.LinkScreen
import com.example.smartdigitalsignage.ui.theme.SmartDigitalSignageTheme
import java.util.Date
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Builds a 600 by 96 widget node with id "w"; weather observations below are keyed by that id.
 */
private fun widget(cfg: WidgetConfig) = WidgetNode("w", 0f, 0f, 0f, 600f, 96f, "sans-serif", "600", "#FFFFFF", "center", cfg)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TV_QUALIFIERS)
class RenderTest {
    // Stays null in tests that need no mock server.
    private var server: MockWebServer? = null

    @After
    fun stop() {
        endTest(server)
        // Cleared so a weather URL set by one test cannot reach the next.
        System.clearProperty("signage.weather.url")
    }

    @Test
    fun widgetsFormatTheClockInItsZoneAndTheTemperatureInItsUnit() {
        val at = Date(1_709_579_109_000L) // 2024-03-04T19:05:09Z
        // One instant formats differently by zone and format: the twelve-hour clock shows seconds
        // and date in its zone, while the UTC twenty-four-hour clock without either gives 19:05.
        val clock = ClockWidget(ClockFormat.TWELVE_HOUR, showSeconds = true, showDate = true, timeZone = "America/New_York")
        assertEquals("2:05:09 PM\nMon, Mar 4", formatWidget(widget(clock), at, emptyMap()))
        assertEquals("19:05", formatWidget(widget(ClockWidget(ClockFormat.TWENTY_FOUR_HOUR, false, false, "UTC")), at, emptyMap()))

        val berlin = WeatherWidget("Berlin", 52.52, 13.41, WeatherUnits.FAHRENHEIT)
        // 21.5 °C shown in Fahrenheit is 70.7, printed as 71 and followed by the location label.
        assertEquals("71°F\nBerlin", formatWidget(widget(berlin), at, mapOf("w" to WeatherObservation(21.5))))
        // A blank label falls back to "Weather", and with no observation for id "w" the
        // temperature shows as a dash.
        val unnamed = berlin.copy(locationLabel = " ", units = WeatherUnits.CELSIUS)
        assertEquals("—°C\nWeather", formatWidget(widget(unnamed), at, emptyMap()))
    }

    @Test
    fun weatherIsFetchedForTheWidgetsPlaceFromTheWeatherSetting() {
        // Answers are served in order: a valid temperature, a reply without current, and a
        // non-numeric temperature.
        val answers = ArrayDeque(listOf("""{"current":{"temperature_2m":-3.5}}""", """{"hourly":{}}""", """{"current":{"temperature_2m":"n/a"}}"""))
        server = MockWebServer().apply {
            dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
                override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = json(answers.removeFirst())
            }
            start()
        }
        // fetchWeather takes its base URL from this property; the trailing slash is removed so the
        // appended path keeps its own leading slash.
        System.setProperty("signage.weather.url", server!!.url("").toString().removeSuffix("/"))
        assertEquals(WeatherObservation(-3.5), fetchWeather(52.52, 13.41))
        assertEquals("/v1/forecast?latitude=52.52&longitude=13.41&current=temperature_2m", server!!.takeRequest().path)
        // Both malformed replies give null rather than throwing, and so does the call after the
        // server shuts down.
        assertNull(fetchWeather(0.0, 0.0))
        assertNull(fetchWeather(0.0, 0.0))
        server!!.shutdown()
        assertNull(fetchWeather(0.0, 0.0))
    }

    @Test
    fun aPushedSceneDrawsItsShapesImageAndWidgets() {
        // Nodes sit at known spots. The red rect covers 100,100, and the blue image spans
        // 1200–1600 by 600–900, so 1400,750 is blue. 1800,50 shows only the white background.
        // IMAGE is replaced by the mock server URL of a blue PNG.
        val scene = """{"document":{"background":"rgb(255, 255, 255)","nodes":[
            {"id":"r","type":"rect","x":0,"y":0,"width":400,"height":300,"fill":"#ff0000"},
            {"id":"i","type":"image","x":1200,"y":600,"width":400,"height":300,"src":"IMAGE"},
            {"id":"c","type":"circle","x":960,"y":200,"radius":50,"fill":"oklch(0.7 0.1 200)"},
            {"id":"t","type":"triangle","x":700,"y":200,"radius":50,"fill":"navy"},
            {"id":"e","type":"ellipse","x":500,"y":800,"fill":"#00ff00"},
            {"id":"s","type":"star","x":300,"y":800,"fill":"rgba(0,0,0,0.5)"},
            {"id":"l","type":"line","x":0,"y":1000,"length":1900},
            {"id":"a","type":"arrow","x":0,"y":1050,"rotation":5},
            {"id":"x","type":"text","x":100,"y":400,"text":"Hello lobby","fontSize":64,"fontFamily":"serif","align":"right"},
            {"id":"k","type":"widget","x":600,"y":400,"widget":{"kind":"clock","showSeconds":true}},
            {"id":"w","type":"widget","x":1200,"y":100,"widget":{"kind":"weather","latitude":1.5,"longitude":2.5,"units":"fahrenheit"}}]}}"""
        server = mockApi(paired = true) { request ->
            refreshed(request) ?: when (request.path!!.substringBefore('?')) {
                "/tv/live" -> sse(scene.replace("\n", "").replace("IMAGE", server!!.url("/blue.png").toString()))
                "/tv/me" -> json("""{"device_id":"d","assigned_screen_id":null,"display_rotation":0}""")
                "/blue.png" -> MockResponse().setBody(Buffer().write(pngOf(Color.BLUE)))
                "/v1/forecast" -> json("""{"current":{"temperature_2m":20}}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Points weather fetches at the API's mock server, so /v1/forecast is answered by the
        // dispatcher above.
        System.setProperty("signage.weather.url", System.getProperty("signage.api.url"))
        val app = launchApp()
        HostScreen.press(app.get(), "CHANNEL_UP") // the Selected design tab shows the stream's scene
        awaitUntil {
            val shot = HostScreen.capture(app.get())
            // Waits until the rect, the image and the background all show their colors.
            shot.getPixel(100, 100) == Color.RED && shot.getPixel(1400, 750) == Color.BLUE && shot.getPixel(1800, 50) == Color.WHITE
        }
        // oklch(0.7 0.1 200) is sRGB (64, 177, 183) once linear light is gamma-encoded.
        val circle = HostScreen.capture(app.get()).getPixel(960, 200)
        // A tolerance of ±3 per channel allows for rounding in the color conversion.
        assertTrue(Integer.toHexString(circle), listOf(Color.red(circle) - 64, Color.green(circle) - 177, Color.blue(circle) - 183).all { it in -3..3 })
        // Drains every recorded request without waiting; the weather widget must have fetched for
        // its own coordinates.
        val paths = generateSequence { server!!.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }.map { it.path }.toList()
        assertTrue(paths.toString(), "/v1/forecast?latitude=1.5&longitude=2.5&current=temperature_2m" in paths)
    }

    @Test
    @OptIn(ExperimentalTvMaterial3Api::class)
    fun borderIndicationAndTheCoffeeMenuDraw() {
        // A white 100 dp box with a red border indication 4 dp wide, inset 2 dp, followed by the
        // coffee menu.
        val activity = show {
            Column {
                androidx.compose.foundation.layout.Box(
                    Modifier.size(100.dp).background(androidx.compose.ui.graphics.Color.White).indication(
                        MutableInteractionSource(),
                        BorderIndication(SolidColor(androidx.compose.ui.graphics.Color.Red), 4.dp, RectangleShape, inset = 2.dp),
                    ),
                )
                CoffeeMenuRender(Modifier.size(960.dp, 440.dp))
            }
        }
        val shot = HostScreen.capture(activity)
        // At 2 px a dp: 4 px of inset, then 8 px of border, then the white content.
        assertEquals(listOf(Color.WHITE, Color.RED, Color.RED, Color.WHITE), listOf(2, 5, 11, 14).map { shot.getPixel(it, 100) })
        val texts = HostScreen.texts(activity)
        // The coffee menu must render its heading, an item, a price and a status line.
        assertTrue(texts.containsAll(listOf("Today's menu", "Espresso", "3.50", "Live · pushed 8s ago")))
    }

    @Test
    fun aVideoSceneCreatesItsPlayerViewAndANewSourceReachesIt() {
        // Held in state so the source can change after the first composition.
        val src = mutableStateOf("http://127.0.0.1:9/loop.mp4")
        val activity = show { SceneRenderer(Scene(video = SceneVideo(src.value))) }
        val player = findView(activity.window.decorView, PlayerView::class.java)
        // The renderer must attach a player to the view and start it muted.
        assertNotNull(player?.player)
        assertEquals(0f, player!!.player!!.volume)
        src.value = "http://127.0.0.1:9/next.mp4"
        HostScreen.runFor(200)
        // After the change, the same PlayerView found earlier must have the new source as its
        // current item.
        assertEquals(src.value, player.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun aLinkLoadedAfterAZoomChangeKeepsTheNewZoom() {
        val zoom = mutableStateOf(1.0)
        val activity = show { LinkScreen("https://a.example", zoom.value) }
        val web = findView(activity.window.decorView, WebView::class.java)!!
        // The zoom changes before the next page finishes loading.
        zoom.value = 1.5
        HostScreen.runFor(200)
        // Simulates a later page load finishing. The script evaluated then must use the new scale
        // 1.5, not the 1.0 from the first composition.
        web.webViewClient.onPageFinished(web, "https://a.example/next")
        assertTrue(shadowOf(web).lastEvaluatedJavascript, shadowOf(web).lastEvaluatedJavascript.contains("var s = 1.5;"))
    }

    private fun show(content: @Composable () -> Unit): ComponentActivity {
        // setup() takes the activity through to resumed. Running 200 ms after setContent lets
        // composition and layout finish before callers read views or pixels.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SmartDigitalSignageTheme(content) }
        HostScreen.runFor(200)
        return activity
    }

    // Depth-first search that checks a view before its children, in index order; it returns the
    // first match of the type, or null if there is none.
    private fun <T : View> findView(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(view.getChildAt(it), type) }
        else -> null
    }
}
