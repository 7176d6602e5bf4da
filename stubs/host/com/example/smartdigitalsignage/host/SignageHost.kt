/*
 * Stand-in for the Android TV host that starts the app (not a test of it): Robolectric plays the
 * device. Like Android it creates MainActivity, then lets it run in real time, feeds it the remote
 * keys of host.steps in order, and after each step prints the texts on screen and saves a PNG of
 * it in host.out. Steps, comma-separated: a KeyEvent name (MENU, BACK, DPAD_UP, DPAD_DOWN,
 * DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER, CHANNEL_UP, CHANNEL_DOWN, MEDIA_NEXT, MEDIA_PREVIOUS),
 * wait:SECONDS, or restart (the TV relaunches the app over the same app data).
 *
 *   mvn -q test -Dtest=SignageHost -Dsurefire.failIfNoSpecifiedTests=false -Dhost.steps=wait:5,MENU,wait:2
 */
package com.example.smartdigitalsignage.host

import android.app.Activity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A 1920×1080 television screen. */
const val TV_QUALIFIERS = "w960dp-h540dp-land-television-xhdpi"

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TV_QUALIFIERS)
class SignageHost {

    @Test
    fun start() {
        val steps = System.getProperty("host.steps", "wait:5").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val out = File(System.getProperty("host.out", "target/host"))
        var app = HostScreen.launch()
        show(app.get(), out, 0, "start")
        HostScreen.runFor(500)
        steps.forEachIndexed { i, step ->
            when {
                step.startsWith("wait:") -> HostScreen.runFor((step.removePrefix("wait:").toDouble() * 1000).toLong())
                step == "restart" -> {
                    app.pause().stop().destroy()
                    app = HostScreen.launch()
                    HostScreen.runFor(500)
                }
                else -> {
                    HostScreen.press(app.get(), step)
                    HostScreen.runFor(500)
                }
            }
            show(app.get(), out, i + 1, step)
        }
        app.pause().stop().destroy()
    }

    private fun show(activity: Activity, out: File, index: Int, step: String) {
        val png = File(out, "%02d-%s.png".format(index, step.replace(':', '-')))
        HostScreen.screenshot(activity, png)
        println("── step $index · $step · $png")
        HostScreen.texts(activity).forEach { println("   $it") }
    }
}
