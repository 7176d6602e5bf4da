/*
 * Part of the stand-in for the Android TV host (Robolectric plays the device): what a person at
 * the TV sees and does. It reads the texts on screen from the Compose semantics tree, draws the
 * window into a PNG, presses remote keys, and lets the main looper run in real time.
 */
package com.example.smartdigitalsignage.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.smartdigitalsignage.MainActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object HostScreen {

    /** Starts the app as Android does: MainActivity created, shown, and its window focused. */
    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)

    /** Runs the main looper for [millis] of real time, its clock moving with the wall clock. */
    fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        } while (System.currentTimeMillis() < end)
    }

    /** Presses and releases a remote key, given by its KeyEvent name without KEYCODE_ (MENU, DPAD_CENTER…). */
    fun press(activity: Activity, key: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$key")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $key" }
        // Through the window's ViewRootImpl, as the input system delivers keys: it leaves touch
        // mode and moves focus for the arrows that the views leave unhandled.
        val root = activity.window.decorView.viewRootImpl
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            root.dispatchInputEvent(KeyEvent(now, now, action, code, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The Compose root of the activity's window. */
    fun composeRoot(activity: Activity): ViewRootForTest =
        findComposeRoot(activity.window.decorView) ?: error("no Compose content on screen")

    private fun findComposeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findComposeRoot(view.getChildAt(it)) }
        else -> null
    }

    /** Every semantics node on screen, in tree order. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(activity: Activity): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        // Layout normally runs as the window draws, and the host draws only for screenshots.
        val root = composeRoot(activity).apply { measureAndLayoutForTest() }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    /** The texts on screen, in tree order. */
    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }

    /** Draws the window into a bitmap. */
    fun capture(activity: Activity): Bitmap {
        val view = activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Draws the window into [file] as a PNG. */
    fun screenshot(activity: Activity, file: File) {
        file.parentFile?.mkdirs()
        file.outputStream().use { capture(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
