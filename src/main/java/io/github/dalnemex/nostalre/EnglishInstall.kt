package io.github.dalnemex.nostalre

import java.io.File
import java.io.IOException

/** The English install driver, with every step it needs injected. The real
 *  download and converter are plugged in by [EnglishText.install]. */
class EnglishInstall(
    private val dirs: EnglishText.Dirs,
    /** The re-server db/re directory the converter reads. */
    private val db: File,
    private val download: (dest: File, onProgress: (EnglishDownload.Progress) -> Unit) -> Unit,
    private val import: (src: File, db: File, out: File) -> Result,
) {
    /** Fetch the pinned snapshot, convert it, and adopt it as the live store.
     *  Delivers [EnglishText.Status.Downloading] with progress, then
     *  Converting, then Installed or Failed. */
    fun run(onStatus: (EnglishText.Status) -> Unit) {
        // Only download failures and IO errors become Failed. Any other exception reaches the
        // caller with no final status sent.
        try {
            // Sends a zeroed Downloading status so the caller sees the download start before the
            // first progress callback.
            onStatus(EnglishText.Status.Downloading(EnglishDownload.Progress(0, 0, 0, 0)))
            download(dirs.src) { p -> onStatus(EnglishText.Status.Downloading(p)) }

            onStatus(EnglishText.Status.Converting)
            // The converter writes into dirs.data, which sits under root, so root must exist
            // first.
            dirs.root.mkdirs()
            val result = import(dirs.src, db, dirs.data)
            // On a non-zero exit the version marker is not written and the downloaded snapshot is
            // kept.
            if (result.code != 0) {
                onStatus(EnglishText.Status.Failed(result.lastLine()))
                return
            }

            // Record the snapshot the store was built from.
            dirs.version.writeText(English.SHA)

            // The downloaded snapshot is no longer needed.
            dirs.src.parentFile?.deleteRecursively()

            // Installed is sent only after the marker is written and the snapshot is removed.
            onStatus(EnglishText.Status.Installed(English.SHA))
        } catch (e: EnglishDownload.Failure) {
            onStatus(EnglishText.Status.Failed(e.message ?: "Download failed"))
        } catch (e: IOException) {
            onStatus(EnglishText.Status.Failed(e.message ?: e.toString()))
        }
    }

    /** The bundled converter's exit code plus its output. */
    class Result(val code: Int, val output: String) {
        /**
         * For output "a\nerror: x\n\n" this gives "error: x". Blank output gives, for example,
         * "exit 2".
         */
        fun lastLine(): String =
            output.lines().lastOrNull { it.isNotBlank() }?.trim() ?: "exit $code"
    }
}
