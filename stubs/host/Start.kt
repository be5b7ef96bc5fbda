/*
 * The start: runs the app through the host (stubs/host/Host.kt) as a phone would show it, waits
 * until the launcher has settled, saves a screenshot as target/start.png and prints the launcher's
 * status line. Run with: mvn -q test -Dtest=Start
 */
package io.github.dalnemex.nostalre.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class Start {
    @Test
    fun start() {
        Host().use { host ->
            val main = host.start()
            val status = { status(main.window.decorView)?.text?.toString().orEmpty() }
            host.until("the launcher to settle") { !status().endsWith("…") }
            // The news panel fills in on its own thread.
            host.until("the news") { texts(main.window.decorView).none { it.startsWith("Carregando") } }
            val view = main.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Launcher: ${status()}")
        }
    }

    // The launcher's status line is the one view that announces its changes.
    private fun status(view: View): TextView? = when {
        view is TextView && view.accessibilityLiveRegion == View.ACCESSIBILITY_LIVE_REGION_POLITE -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { status(view.getChildAt(it)) }
        else -> null
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
