/*
 * Starts four native game-server processes from the app's binaries as a foreground service and
 * stops them again when the service is destroyed. A launcher thread writes the configs and starts
 * the processes in order, waiting on the ports of those marked needed. It records each process in
 * `running`, which the shutdown thread in onDestroy later reads to stop them in reverse order. The
 * volatile `stopping` flag ends the launch loop, port waits and exit notices once teardown begins.
 * The companion counter `active` lets awaitStopped tell a launch or teardown still in progress
 * apart from a full stop.
 */
package io.github.dalnemex.nostalre

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class ServerService : Service() {

    companion object {
        const val EXTRA_GAME_DIR = "game_dir"
        const val ACTION_STOP = "io.github.dalnemex.nostalre.STOP"

        private const val CHANNEL = "server"

        /** Ports the four server processes listen on (login + char + map + grf). */
        val PORTS = listOf(6900, 6121, 5121, 8001)

        /** Launch threads still alive (incremented in onStartCommand, decremented when shutdown ends). */
        private val active = AtomicInteger()

        /**
         * startForegroundService obliges the service to call startForeground soon, which
         * onStartCommand does before anything else.
         */
        fun start(context: Context, gameDir: File) {
            val intent = Intent(context, ServerService::class.java)
                .putExtra(EXTRA_GAME_DIR, gameDir.path)
            context.startForegroundService(intent)
        }

        /**
         * Tries a loopback connect with a 200 ms timeout; refusal, timeout or any other
         * IOException counts as closed, and `use` closes the socket either way.
         */
        fun portOpen(port: Int): Boolean = try {
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) }
            true
        } catch (e: IOException) {
            false
        }

        /** Blocks up to two minutes until every port accepts connections. */
        @Throws(IOException::class, InterruptedException::class)
        fun waitPorts(vararg ports: Int) {
            // One deadline covers the whole list, not each port: if the first port takes 90 s, the
            // remaining ports share the last 30 s.
            val deadline = System.currentTimeMillis() + 120_000L
            for (port in ports) {
                while (!portOpen(port)) {
                    if (System.currentTimeMillis() > deadline) {
                        throw IOException("The game server did not start (port $port).")
                    }
                    Thread.sleep(200)
                }
            }
        }

        /**
         * Blocks until the servers are really down (no launch running, no port
         * open), or [timeoutMs] elapses. Returns false on timeout.
         */
        @Throws(InterruptedException::class)
        fun awaitStopped(timeoutMs: Long = 30_000): Boolean {
            val deadline = System.currentTimeMillis() + timeoutMs
            // Both conditions must clear: a counted launch means teardown has not finished even if
            // every port already looks closed.
            while (active.get() > 0 || PORTS.any { portOpen(it) }) {
                if (System.currentTimeMillis() > deadline) return false
                Thread.sleep(200)
            }
            return true
        }
    }

    /** One server process: native executable, startup arguments, expected port. */
    private class Proc(
        val name: String,
        val lib: String,
        val args: List<String>,
        val port: Int,
        /** The next process starts only once this one accepts connections. */
        val needed: Boolean = false,
    )

    /**
     * Set once per service instance; while it is non-null, repeated start commands do not launch a
     * second set of servers.
     */
    private var launcher: Thread? = null
    /**
     * Name and process pairs, appended by the launcher in start order and snapshotted by the
     * shutdown thread; every access locks on the list itself.
     */
    private val running = mutableListOf<Pair<String, Process>>()

    /**
     * Volatile so the launcher, waitPort and watcher threads see the flag that onDestroy sets on
     * the main thread.
     */
    @Volatile
    private var stopping = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's Stop action lands here; stopSelf leads to onDestroy, which does the
        // teardown.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Notification id 1 is shared with the watcher threads, so an exit message replaces the
        // "Running" text.
        startForeground(1, notification("Running"), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        if (launcher == null) {
            // A null intent or a missing extra starts no launch, but the service stays in the
            // foreground.
            intent?.getStringExtra(EXTRA_GAME_DIR)?.let { dir ->
                active.incrementAndGet()
                launcher = thread(name = "launcher") { launch(File(dir)) }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Removing the app's task stops the servers too.
     */
    override fun onTaskRemoved(rootIntent: Intent?) = stopSelf()

    /**
     * Tears the servers down off the main thread: graceful destroy, wait up to 10 s,
     * then destroyForcibly.
     */
    override fun onDestroy() {
        // Set before the join below so the launch loop returns at its next check and waitPort
        // stops polling.
        stopping = true
        thread(name = "shutdown") {
            // Joining first guarantees no process is added to `running` after the snapshot is
            // taken.
            launcher?.join() // let launch finish before collecting the processes
            // Reversed so grf-server and map-server are stopped before char-server and
            // login-server.
            val procs = synchronized(running) { running.toList().asReversed() }
            // All are signalled first so they shut down in parallel before any wait begins.
            procs.forEach { it.second.destroy() }
            procs.forEach { (_, process) ->
                if (!process.waitFor(10, TimeUnit.SECONDS)) {
                    // After the 10 s grace period the process is killed and given up to 5 s more.
                    process.destroyForcibly().waitFor(5, TimeUnit.SECONDS)
                }
            }
            // Pairs with the increment in onStartCommand, which happens only when a launcher was
            // created.
            if (launcher != null) active.decrementAndGet()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Writes the configs and starts the four servers in dependency order on this thread. */
    private fun launch(gameDir: File) {
        val paths = Paths(this)
        // Config writes are best-effort; a failure does not stop the launch.
        runCatching { ServerConf.writeBattle(this) }
        runCatching { ServerConf.writeHelpers(this) }

        val english = EnglishText.Dirs(this).root.takeIf { EnglishText.installed(this) }
        val grfArgs = LooseFiles.grfServerArgs(gameDir, english, GameDir.archives(gameDir))

        // Only login-server and char-server block the next start; map-server and grf-server start
        // without waiting for their ports.
        val procs = listOf(
            Proc("login-server", "libloginserver.so", emptyList(), 6900, needed = true),
            Proc("char-server", "libcharserver.so", emptyList(), 6121, needed = true),
            Proc("map-server", "libmapserver.so", emptyList(), 5121),
            Proc("grf-server", "libgrfserver.so", grfArgs, 8001),
        )

        for (proc in procs) {
            // Checked before each start so a stop during a port wait leaves the remaining servers
            // unstarted.
            if (stopping) return
            // Each executable runs from the bin dir with the server dir as its working directory,
            // and stdout and stderr are merged into one log file per process.
            val process = ProcessBuilder(listOf(File(paths.bin, proc.lib).path) + proc.args)
                .directory(paths.server)
                .redirectErrorStream(true)
                .redirectOutput(File(paths.logs, "${proc.name}.log"))
                .also { pb ->
                    pb.environment()["RA_KEEP_CWD"] = "1"
                    pb.environment()["RA_SQLITE_DIR"] = paths.save.path
                }
                .runCatching { start() }
                .getOrElse {
                    // Reported like an exit, and the remaining servers still start.
                    getSystemService(NotificationManager::class.java)
                        .notify(1, notification("${proc.name} did not start (${it.message})"))
                    continue
                }
            // Registered right after start so shutdown can stop it even if a later step blocks.
            synchronized(running) { running += proc.name to process }
            // One watcher per process blocks until it exits and reports the exit code under
            // notification id 1 unless a stop was requested.
            thread(name = "watch-${proc.name}") {
                val code = process.waitFor()
                // Only report exits that were not requested.
                if (!stopping) {
                    getSystemService(NotificationManager::class.java)
                        .notify(1, notification("${proc.name} stopped (exit $code)"))
                }
            }
            // waitPort also returns when the process dies or a stop begins, so a crashed
            // login-server cannot hang the loop.
            if (proc.needed) waitPort(proc.port, process)
        }
    }

    @Throws(InterruptedException::class)
    private fun waitPort(port: Int, process: Process) {
        // Polls every 100 ms with no deadline; only the three conditions end it.
        while (!stopping && process.isAlive && !portOpen(port)) Thread.sleep(100)
    }

    /**
     * Creating a channel that already exists changes nothing, so calling this repeatedly is fine.
     * The distinct request codes 0, 1 and 2 keep the three PendingIntents apart.
     */
    private fun notification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Game server", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, ServerService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val folder = PendingIntent.getActivity(
            this, 2,
            Intent(this, MainActivity::class.java).setAction(MainActivity.CHOOSE_DIR),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())
            .addAction(Notification.Action.Builder(null, "Game folder", folder).build())
            .build()
    }
}
