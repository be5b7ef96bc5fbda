/*
 * The start: runs the app through the host (stubs/host/Host.kt) as a phone would show it, waits
 * until the launcher has settled, saves a screenshot as target/start.png and prints the launcher's
 * status line. Run with: mvn -q test -Dtest=Start
 */
package io.github.dalnemex.nostalre.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import io.github.dalnemex.nostalre.root
import io.github.dalnemex.nostalre.status
import io.github.dalnemex.nostalre.texts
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
            host.until("the launcher to settle") { !main.status().endsWith("…") }
            // The news panel fills in on its own thread.
            host.until("the news") { main.root.texts().none { it.startsWith("Carregando") } }
            val view = main.root
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Launcher: ${main.status()}")
        }
    }
}
