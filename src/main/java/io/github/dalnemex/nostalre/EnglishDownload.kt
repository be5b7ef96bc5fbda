/*
 * Downloads a fixed set of files at one pinned commit and checks each against the commit's file
 * listing. The recursive tree listing is fetched first, parsed into path-to-blob entries and saved
 * as .tree.json under src. Only then does `needed` read that saved file to pick the paths. After a
 * free-space check, a thread pool fetches every picked file that is missing or whose git blob SHA
 * differs from the listing. Each file is verified and moved into place, and progress is reported
 * once per file, whether it was fetched or skipped.
 */
package io.github.dalnemex.nostalre

import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches English translation files from ROenglishRE at the one commit this app
 * was built against, checking each by git blob SHA.
 */
class EnglishDownload(
    private val http: English.Http,
    private val needed: (File) -> List<String>,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val freeBytes: (File) -> Long = { it.usableSpace },
    private val parallel: Int = 8,
) {
    class Failure(message: String) : Exception(message)

    data class Progress(val files: Int, val totalFiles: Int, val bytes: Long, val totalBytes: Long)

    fun download(src: File, progress: (Progress) -> Unit = {}) {
        val listing = fetch(English.treeUrl(), "the file list") {
            // A 404 on the listing fails at once without retrying, and any other non-200 status is
            // retried.
            if (it == 404) "ROenglishRE no longer has the translation this app was built for: update the app" else null
        }
        val blobs = try {
            blobs(JSONObject(String(listing)))
        } catch (e: JSONException) {
            throw Failure("GitHub's file list could not be read: ${e.message}")
        }

        src.mkdirs()
        val tree = File(src, ".tree.json")
        // The listing must be saved before `needed` runs, because `needed` reads it from this
        // file.
        tree.writeBytes(listing)

        // Each path is checked by `safe` before lookup, so no download is written outside src.
        val files = needed(tree).map { path ->
            if (!safe(path)) throw Failure("refusing a path outside the download: $path")
            val blob = blobs[path] ?: throw Failure("$path is not in ROenglishRE's file list")
            path to blob
        }
        val totalBytes = files.sumOf { it.second.size }
        // The check allows 50 MB plus twice the total size, so 100 MB of files needs 250 MB free.
        // The message rounds up to whole MB.
        val need = 50 * MB + 2 * totalBytes
        if (freeBytes(src) < need) {
            throw Failure("Not enough free space: English text needs ${(need + MB - 1) / MB} MB free")
        }

        var fetchedFiles = 0
        var fetchedBytes = 0L
        // Pool threads call this at the same time, so the counters and the progress callback run
        // under the lock. The callback also runs on pool threads.
        fun done(size: Long) = synchronized(this) {
            fetchedFiles++
            fetchedBytes += size
            progress(Progress(fetchedFiles, files.size, fetchedBytes, totalBytes))
        }

        val pool = Executors.newFixedThreadPool(parallel)
        try {
            files.map { (path, blob) ->
                pool.submit {
                    val dest = File(src, path)
                    // A file already on disk with the listed blob SHA is counted as done without
                    // being fetched.
                    if (!dest.isFile || English.blobSha(dest.readBytes()) != blob.sha) get(path, blob, dest)
                    done(blob.size)
                }
            }.forEach {
                try {
                    it.get()
                } catch (e: ExecutionException) {
                    throw e.cause ?: e
                }
            }
        } finally {
            // When a task fails, shutdownNow interrupts the tasks still running.
            pool.shutdownNow()
        }
    }

    private class Blob(val sha: String, val size: Long)

    private fun blobs(tree: JSONObject): Map<String, Blob> {
        /**
         * A truncated listing could lack needed paths, so it is refused.
         */
        if (tree.optBoolean("truncated")) throw Failure("GitHub's file list came back truncated")
        val map = HashMap<String, Blob>()
        val items = tree.getJSONArray("tree")
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            // Only blob entries are kept, and directory entries are skipped.
            if (item.getString("type") == "blob") {
                map[item.getString("path")] = Blob(item.getString("sha"), item.getLong("size"))
            }
        }
        return map
    }

    private fun get(path: String, blob: Blob, dest: File) {
        // The wait starts at 1 s and doubles to 2 s and 4 s. The fourth failure throws, because
        // the next wait of 8 s exceeds 4000.
        var wait = 1000L
        while (true) {
            val problem = try {
                val response = http.get(English.rawUrl(path))
                if (response.code != 200) {
                    "HTTP ${response.code}"
                } else if (English.blobSha(response.body) != blob.sha) {
                    "contents do not match"
                } else {
                    dest.parentFile!!.mkdirs()
                    // The body is written to a .part file and then renamed, so dest only appears
                    // once it is fully written.
                    val part = File(dest.path + ".part")
                    part.writeBytes(response.body)
                    // A failed rename is raised as an IOException and is retried like a network
                    // error.
                    if (!part.renameTo(dest)) throw IOException("cannot rename $part")
                    return
                }
            } catch (e: IOException) {
                e.message ?: e.toString()
            }
            if (wait > 4000) throw Failure("Download of $path failed: $problem")
            sleep(wait)
            wait *= 2
        }
    }

    /**
     * Retries failures with doubling waits. `refuse` turns a status code into a
     * message that gives up at once, or null to keep retrying.
     */
    private fun fetch(url: String, what: String, refuse: (Int) -> String?): ByteArray {
        var wait = 1000L
        while (true) {
            val problem = try {
                val response = http.get(url)
                if (response.code == 200) return response.body
                // Failure is not an IOException, so it escapes the retry loop.
                refuse(response.code)?.let { throw Failure(it) }
                "HTTP ${response.code}"
            } catch (e: IOException) {
                e.message ?: e.toString()
            }
            if (wait > 4000) throw Failure("Download of $what failed: $problem")
            sleep(wait)
            wait *= 2
        }
    }

    // Empty, absolute and backslash paths are rejected, as are paths with empty, "." or ".."
    // segments such as "a//b" or "a/../b".
    private fun safe(path: String) = path.isNotEmpty() &&
        !path.startsWith("/") && '\\' !in path &&
        path.split('/').all { it.isNotEmpty() && it != "." && it != ".." }

    private companion object {
        const val MB = 1024 * 1024L
    }
}
