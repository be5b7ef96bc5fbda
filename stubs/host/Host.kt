/*
 * Stand-in for what Android does around the app, for Robolectric: it puts the server stand-ins
 * (stubs/bin) in the app's native library dir and stamps the package's install time, starts the
 * web stand-in on a folder, starts MainActivity, runs each service the app starts and destroys
 * each one it stops, opens each of the app's activities it starts (other intents are kept in
 * [started]), answers a committed install session with the system's "confirm" status, and idles the main
 * looper while the app's background work finishes.
 */
package io.github.dalnemex.nostalre.stubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import io.github.dalnemex.nostalre.GameActivity
import io.github.dalnemex.nostalre.MainActivity
import io.github.dalnemex.nostalre.ServerService
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

class Host(web: File = File("stubs/web")) : Closeable {
    val app: Application = RuntimeEnvironment.getApplication()
    private var service: ServiceController<ServerService>? = null
    private val activities = mutableListOf<ActivityController<out Activity>>()
    lateinit var main: ActivityController<MainActivity>

    /** How many times the app has started the game server. */
    var serverStarts = 0

    /** Intents the app started that no activity of its own answers: a browser, a picker, a confirmation. */
    val started = mutableListOf<Intent>()

    // A committed session asks the user to confirm, as Android does for an app that installs itself.
    // The session is looked at only once the app has committed it, on the main thread.
    private val installs = object : PackageInstaller.SessionCallback() {
        override fun onCreated(sessionId: Int) {}
        override fun onBadgingChanged(sessionId: Int) {}
        override fun onActiveChanged(sessionId: Int, active: Boolean) {}
        override fun onProgressChanged(sessionId: Int, progress: Float) {}
        override fun onFinished(sessionId: Int, success: Boolean) {
            val session = app.packageManager.packageInstaller.openSession(sessionId)
            val receiver = ReflectionHelpers.getField<android.content.IntentSender?>(
                Shadow.extract<ShadowPackageInstaller.ShadowSession>(session), "statusReceiver") ?: return
            receiver.sendIntent(app, 0, Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null)
        }
    }

    init {
        val bin = Files.createTempDirectory("nostalre-bin").toFile()
        File("stubs/bin").listFiles()!!.forEach { File(bin, it.name).apply { writeBytes(it.readBytes()); setExecutable(true) } }
        app.applicationInfo.nativeLibraryDir = bin.path
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            applicationInfo.nativeLibraryDir = bin.path
            lastUpdateTime = System.currentTimeMillis()
        }
        Web.start(web)
        app.packageManager.packageInstaller.registerSessionCallback(installs, Handler(Looper.getMainLooper()))
    }

    fun start(intent: Intent? = null): MainActivity {
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return main.get()
    }

    /** The game client the app opened last, if any. */
    val game: GameActivity? get() = activities.map { it.get() }.filterIsInstance<GameActivity>().lastOrNull()

    /** One round of what Android does between the app's steps. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            if (intent.component?.className == ServerService::class.java.name) stopService()
        }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            if (intent.component?.className != ServerService::class.java.name) continue
            val running = service
            if (running == null) {
                service = Robolectric.buildService(ServerService::class.java, intent).create().startCommand(0, 1)
                serverStarts++
            } else {
                running.withIntent(intent).startCommand(0, 2)
            }
        }
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) stopService()
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            when (intent.component?.className) {
                GameActivity::class.java.name -> activities += Robolectric.buildActivity(GameActivity::class.java, intent).setup()
                MainActivity::class.java.name -> main.newIntent(intent)
                else -> started += intent
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles until [done] holds, or fails after [seconds]. */
    fun until(what: String, seconds: Int = 60, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun stopService() {
        service?.destroy()
        service = null
    }

    override fun close() {
        stopService()
        ServerService.awaitStopped()
        activities.forEach { runCatching { it.pause().stop().destroy() } }
        if (::main.isInitialized) runCatching { main.pause().stop().destroy() }
        Web.stop()
    }
}
