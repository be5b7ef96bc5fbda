package io.github.dalnemex.nostalre

import android.content.Context
import java.io.File

/**
 * English player-facing text.
 *
 * The data is installed on demand: [install] wires the real downloader and converter; the rest is status,
 * presence and removal.
 */
object EnglishText {

    const val CREDIT = "Translation: ROenglishRE by example-translator"

    /** File name of the bundled converter. */
    private const val LIB = "libnostalreenglish.so"

    /** Link shown to the player. */
    const val LINK = "https://translator.example/ROenglishRE"

    /** Everything derived from where the attachments live. */
    class Dirs(filesDir: File) {
        /** Installed translation data. */
        val root = File(filesDir, "english")

        /** Converted store. */
        val data = File(root, "data")

        /** The snapshot the installed store was built from. */
        val version = File(root, "version")

        /** The downloaded snapshot tree, kept outside [root]. */
        val src = File(filesDir, "english-src/${English.SHA}")

        constructor(context: Context) : this(context.filesDir)
    }

    sealed class Status {
        object NotInstalled : Status()

        /** @param sha the snapshot the installed store was built from, or "unknown" if its marker is missing. */
        data class Installed(val sha: String) : Status()

        /** Download in progress. */
        data class Downloading(val progress: EnglishDownload.Progress) : Status()

        /** Data downloaded, conversion running. */
        object Converting : Status()

        /** Install failed with [message]. */
        data class Failed(val message: String) : Status()
    }

    /** Current state, read from the disk store alone. */
    fun status(dirs: Dirs): Status =
        // Presence rests only on this marker inside data. If the version file is missing or
        // blank, the store still counts as Installed with "unknown".
        if (File(dirs.data, ".nostalre-english").isFile) {
            val sha = dirs.version.takeIf(File::isFile)?.readText()?.trim().orEmpty()
            Status.Installed(sha.ifEmpty { "unknown" })
        } else {
            Status.NotInstalled
        }

    fun installed(context: Context): Boolean =
        status(Dirs(context)) is Status.Installed

    /** Uninstall: drop the store and the downloaded snapshot. */
    fun remove(dirs: Dirs) {
        dirs.root.deleteRecursively()
        // The parent is english-src, so every downloaded snapshot goes, not only the current one.
        dirs.src.parentFile?.deleteRecursively()
    }

    /**
     * Whether to auto-offer the install: only when nothing is installed and the player has not already been
     * asked. When the offer is made, [mark] records it.
     */
    fun offerOnce(installed: Boolean, offered: () -> Boolean, mark: () -> Unit): Boolean {
        // offered() is consulted only when nothing is installed. mark() runs before returning
        // true, so the offer counts as made even if the player declines it.
        if (installed || offered()) return false
        mark()
        return true
    }

    fun offerOnce(context: Context): Boolean {
        // apply() writes the flag in the background. The in-memory value is updated at once, so a
        // repeat call in this process sees it.
        val prefs = context.getSharedPreferences("english", Context.MODE_PRIVATE)
        return offerOnce(
            installed(context),
            offered = { prefs.getBoolean("offered", false) },
            mark = { prefs.edit().putBoolean("offered", true).apply() },
        )
    }

    /**
     * The real driver: download the snapshot tree with [EnglishDownload], then convert it with the bundled tool.
     */
    fun install(context: Context): EnglishInstall {
        val p = Paths(context)
        val bin = File(p.bin, LIB).path
        // The lister's non-blank stdout lines are the files to fetch. A non-zero exit throws
        // Failure, which the install driver reports as Failed.
        val downloader = EnglishDownload(English.web, needed = { tree ->
            val listed = run(listOf(bin, "needed", tree.path))
            if (listed.code != 0) throw EnglishDownload.Failure("Could not list the files: ${listed.lastLine()}")
            listed.output.lines().filter(String::isNotBlank)
        })
        return EnglishInstall(
            Dirs(context),
            File(p.server, "db/re"),
            downloader::download,
        ) { src, db, out ->
            run(listOf(bin, "import", src.path, db.path, out.path))
        }
    }

    /** Run a bundled tool; on success the result carries its stdout, on failure its stderr. */
    private fun run(command: List<String>): EnglishInstall.Result {
        val process = ProcessBuilder(command).start()
        val err = StringBuilder()
        // Stderr is read on its own thread while stdout is read here. Otherwise a full stderr pipe
        // could block the tool, and both sides would wait forever.
        val drain = Thread { err.append(process.errorStream.bufferedReader().readText()) }
        drain.start()
        val out = process.inputStream.bufferedReader().readText()
        // Joining before using err makes sure all of stderr has been collected.
        drain.join()
        val code = process.waitFor()
        return EnglishInstall.Result(code, if (code == 0) out else err.toString())
    }
}
