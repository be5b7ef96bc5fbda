/*
 * Downloads and installs game files listed in a remote JSON manifest into a local directory,
 * resuming partial downloads and checking each file's SHA-256 hash. check fetches and validates
 * the manifest, compares it with the local installed.json record, and returns a Plan. install then
 * uses that plan's manifest to do the work. It downloads into hash-named .part files, moves each
 * verified file into the game directory, deletes files that are no longer listed, and rewrites
 * installed.json. An "updating" journal file exists while install runs, so an interrupted install
 * stays visible to ready and hasIncompleteInstall. Cancellation is polled through a callback and
 * surfaces as the Paused exception.
 */
package io.github.dalnemex.nostalre

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class GameDataDownload(
    private val root: File,
    private val manifestUrl: URL = URL(MANIFEST_URL),
    val directory: File = File(root, "game"),
) {
    /**
     * Holds the .part files named by partial(); install deletes any that no longer belong to a
     * pending entry.
     */
    private val partials = File(root, "downloads")
    private val installedManifest = File(root, "installed.json")
    /**
     * Written with the manifest version before any game file is replaced and deleted only after
     * installed.json is rewritten, so while it exists the game directory may hold a mix of
     * versions.
     */
    private val journal = File(root, "updating")

    data class Manifest(val version: String, val files: List<Entry>)
    data class Entry(val path: String, val size: Long, val sha256: String)
    data class Progress(val file: String, val downloaded: Long, val total: Long)
    /**
     * Thrown by checkCancelled; being an IOException, it is also caught by handlers for ordinary
     * I/O failures.
     */
    class Paused : IOException("Download pausado.")

    /**
     * The modified field stores the file's lastModified at install time, which lets isCurrent skip
     * rehashing unchanged files.
     */
    private data class Installed(val size: Long, val sha256: String, val modified: Long)

    /**
     * bytesToDownload excludes bytes already present in partial files. needsInstall can be true
     * with nothing pending, for example when only the version differs or the journal is left over.
     */
    data class Plan(
        val manifest: Manifest,
        val pending: List<Entry>,
        val bytesToDownload: Long,
        val needsInstall: Boolean,
        val requiresFileChanges: Boolean,
    )

    fun hasIncompleteInstall() = journal.exists()
    fun hasInstalledManifest() = installedManifest.isFile

    /**
     * Checks only existence and size against installed.json, with no hashing; a missing, empty or
     * unparsable record gives false.
     */
    fun ready(): Boolean {
        if (journal.exists()) return false
        val entries = installedFiles()
        return entries.isNotEmpty() && entries.all { (path, info) ->
            val file = gameFile(path)
            file.isFile && file.length() == info.size
        }
    }

    /**
     * Performs a network request and throws IOException on a non-200 status or an oversized body;
     * parseManifest may also throw IllegalArgumentException or a JSON exception.
     */
    fun check(): Plan {
        val body = request(manifestUrl) { connection ->
            if (connection.responseCode != 200) throw IOException("O servidor retornou HTTP ${connection.responseCode} ao consultar o manifest.")
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The limit is checked before writing, so a read that would cross it fails:
                    // 999,000 bytes held plus an 8192-byte read gives 1,007,192, which throws.
                    if (output.size() + count > MAX_MANIFEST_BYTES) throw IOException("Manifest do jogo grande demais.")
                    output.write(buffer, 0, count)
                }
                output.toString("UTF-8")
            }
        }
        val parsed = parseManifest(body)
        val installed = installedFiles()
        val pending = parsed.files.filterNot { isCurrent(it, installed) }
        // An unreadable record yields null, which never equals the parsed version, so needsInstall
        // becomes true.
        val version = runCatching { JSONObject(installedManifest.readText()).getString("version") }.getOrNull()
        val managed = parsed.files.mapTo(hashSetOf()) { it.path }
        // When files are pending, changes are counted as required anyway; otherwise only recorded
        // paths missing from the new manifest require removal.
        val requiresRemovals = if (pending.isEmpty()) {
            installed.keys.any { it !in managed }
        } else {
            true
        }
        // For a 100 MB entry with a 40 MB partial file, 60 MB is counted; an oversized partial
        // counts as zero, so the full size is used.
        return Plan(parsed, pending,
            pending.sumOf { it.size - partialSize(it) },
            requiresRemovals || journal.exists() || version != parsed.version,
            requiresRemovals,
        )
    }

    /**
     * Recomputes pending from the disk state rather than using plan.pending; only plan.manifest is
     * taken from the plan.
     */
    fun install(
        plan: Plan,
        cancelled: () -> Boolean,
        progress: (Progress) -> Unit,
    ) {
        checkCancelled(cancelled)
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Não foi possível criar a pasta do jogo.")
        if (!partials.isDirectory && !partials.mkdirs()) throw IOException("Não foi possível criar a pasta de downloads.")
        val installed = installedFiles()
        val pending = plan.manifest.files.filterNot { isCurrent(it, installed) }
        val activeParts = pending.mapTo(hashSetOf()) { partial(it).name }
        // Only names matching PART_NAME are deleted, for example parts left from an older hash of
        // the same path; other files in the folder are left alone.
        partials.listFiles()?.filter { it.name.matches(PART_NAME) && it.name !in activeParts }
            ?.forEach { it.delete() }
        var total = pending.sumOf { it.size - partialSize(it) }
        var downloaded = 0L
        // Requires the remaining bytes plus a 64 MiB margin on the root volume; the check is
        // skipped when nothing remains to download.
        if (total > 0L && root.usableSpace < total + SPACE_MARGIN) {
            throw IOException("Espaço insuficiente. Libere pelo menos ${formatSize(total + SPACE_MARGIN)}.")
        }
        journal.writeText(plan.manifest.version)
        for (entry in pending) {
            checkCancelled(cancelled)
            progress(Progress(entry.path, downloaded, total))
            val part = partial(entry)
            // An oversized part is discarded; a zero-length entry gets an empty part so that the
            // verification below still runs.
            if (part.exists() && part.length() > entry.size) part.delete()
            if (entry.size == 0L && !part.exists()) part.createNewFile()
            if (part.length() < entry.size) {
                // Each path segment is encoded separately so slashes survive; URLEncoder produces
                // form encoding, so "+" for spaces becomes %20. The result is resolved relative to
                // the manifest URL.
                val encodedPath = entry.path.split('/').joinToString("/") {
                    URLEncoder.encode(it, "UTF-8").replace("+", "%20")
                }
                transfer(URL(manifestUrl, encodedPath), entry, part, cancelled) { bytes ->
                    // A negative count means the partial file is being downloaded again from the start.
                    if (bytes < 0L) total -= bytes
                    else downloaded += bytes
                    // Capping at total keeps the reported progress from exceeding the total.
                    progress(Progress(entry.path, downloaded.coerceAtMost(total), total))
                }
            }
            checkCancelled(cancelled)
            // A size or hash mismatch deletes the part, so the next attempt starts from zero;
            // hashing here can be interrupted by cancellation.
            if (part.length() != entry.size || digest(part, cancelled) != entry.sha256) {
                part.delete()
                throw IOException("Falha na verificação de ${entry.path}. Tente baixar novamente.")
            }
            val output = gameFile(entry.path)
            output.parentFile?.mkdirs()
            // Atomically replaces any existing game file with the verified part.
            replace(part, output)
        }
        // Only paths recorded in the previous installed.json are removed; files that were never
        // recorded stay in the game directory.
        checkCancelled(cancelled)
        (installed.keys - plan.manifest.files.mapTo(hashSetOf()) { it.path }).forEach { path ->
            val file = gameFile(path)
            if (file.exists() && !file.delete())
                throw IOException("Não foi possível remover o arquivo antigo $path.")
        }
        // The record is written to a temporary file and moved into place, so installed.json is
        // never half-written. lastModified is read after the moves, for the isCurrent fast path.
        val temporary = File(root, "installed.tmp")
        temporary.writeText(JSONObject()
            .put("version", plan.manifest.version)
            .put("files", JSONArray(plan.manifest.files.map { JSONObject()
                .put("path", it.path)
                .put("size", it.size)
                .put("sha256", it.sha256)
                .put("modified", gameFile(it.path).lastModified()) })).toString())
        replace(temporary, installedManifest)
        // Deleting the journal is the last step; if it fails, ready keeps returning false.
        if (!journal.delete()) throw IOException("Não foi possível concluir a instalação.")
        progress(Progress("", total, total))
    }

    /**
     * Any parse error or invalid path discards the whole record. Every file is then rehashed by
     * isCurrent, and ready returns false.
     */
    private fun installedFiles(): Map<String, Installed> = runCatching {
        val files = JSONObject(installedManifest.readText()).getJSONArray("files")
        buildMap {
            for (index in 0 until files.length()) {
                val item = files.getJSONObject(index)
                val path = item.getString("path")
                require(validPath(path))
                put(path, Installed(item.getLong("size"), item.getString("sha256"), item.getLong("modified")))
            }
        }
    }.getOrDefault(emptyMap())

    /**
     * Returns false on a missing file or wrong size without hashing. It trusts the record when
     * size, hash and modification time all match, and otherwise hashes the whole file.
     */
    private fun isCurrent(entry: Entry, installed: Map<String, Installed>): Boolean {
        val file = gameFile(entry.path)
        if (!file.isFile || file.length() != entry.size) return false
        val metadata = installed[entry.path]
        if (metadata != null && metadata.size == entry.size && metadata.sha256 == entry.sha256 &&
            metadata.modified == file.lastModified()) return true
        return digest(file) == entry.sha256
    }

    /**
     * Canonicalisation resolves ".." segments and links; the result must lie strictly inside the
     * directory, so a path resolving to the directory itself is rejected too.
     */
    private fun gameFile(path: String): File {
        val boundary = directory.canonicalFile.path + File.separator
        val file = File(directory, path)
        if (!file.canonicalPath.startsWith(boundary))
            throw IOException("Caminho fora da pasta do jogo: $path.")
        return file
    }

    /**
     * Naming the part by the hashed path plus the expected hash means a new hash for the same path
     * starts a fresh part file.
     */
    private fun partial(entry: Entry): File {
        val identity = MessageDigest.getInstance("SHA-256")
            .digest(entry.path.toByteArray()).toHex()
        return File(partials, "$identity-${entry.sha256}.part")
    }
    /**
     * length() is 0 for a missing file; a part larger than the entry counts as 0.
     */
    private fun partialSize(entry: Entry) = partial(entry).length().let { if (it <= entry.size) it else 0L }

    private fun transfer(
        url: URL,
        entry: Entry,
        part: File,
        cancelled: () -> Boolean,
        progress: (Long) -> Unit,
    ) {
        // A resume is accepted only on 206 with the exact Content-Range. Any 200 response rewrites
        // the part from the start, because FileOutputStream opened without append truncates it.
        val offset = part.length()
        request(url) { connection ->
            if (offset > 0L) connection.setRequestProperty("Range", "bytes=$offset-")
            val code = connection.responseCode
            val resume = offset > 0L && code == 206
            // For size 1000 and offset 400, the header must read "bytes 400-999/1000".
            val expectedRange = "bytes $offset-${entry.size - 1}/${entry.size}"
            if (resume && connection.getHeaderField("Content-Range") != expectedRange)
                throw IOException("Resposta de retomada inválida para ${entry.path}.")
            if (!resume && code != 200) throw IOException("Falha ao baixar ${entry.path} (HTTP $code).")
            val expectedLength = entry.size - if (resume) offset else 0L
            val contentLength = connection.contentLengthLong
            if (contentLength >= 0L && contentLength != expectedLength) throw IOException("O tamanho de ${entry.path} mudou no servidor.")
            // Reports the discarded offset as a negative count so the caller adds it back to its
            // total.
            if (!resume && offset > 0L) progress(-offset)
            connection.inputStream.use { input ->
                FileOutputStream(part, resume).use { output ->
                    var remaining = expectedLength
                    val buffer = ByteArray(BUFFER_SIZE)
                    // Reads exactly the expected bytes. An early end of stream throws, but the
                    // bytes already written stay in the part for a later Range request.
                    while (remaining > 0L) {
                        checkCancelled(cancelled)
                        val count = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        if (count < 0) throw IOException("Download interrompido em ${entry.path}.")
                        output.write(buffer, 0, count)
                        remaining -= count
                        progress(count.toLong())
                    }
                }
            }
        }
    }

    /**
     * Redirects are disabled, so a 3xx response fails the callers' status checks. Identity
     * encoding keeps Content-Length and byte ranges in raw file bytes. The connection is always
     * disconnected after the block runs.
     */
    private fun <T> request(url: URL, block: (HttpURLConnection) -> T): T {
        val connection = url.openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("Cache-Control", "no-cache")
        return try { block(connection) } finally { connection.disconnect() }
    }

    /**
     * ATOMIC_MOVE makes Files.move fail rather than fall back to copying when an atomic rename is
     * not possible.
     */
    private fun replace(from: File, to: File) {
        Files.move(
            from.toPath(), to.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    companion object {
        const val MANIFEST_URL = "https://downloads.example/downloads/ragnarok-android-v2/manifest.json"
        private const val MAX_MANIFEST_BYTES = 1_000_000
        /**
         * These are binary units: files may be up to 32 GiB, the free-space margin is 64 MiB, and
         * the buffer is 256 KiB.
         */
        private const val MAX_FILE_BYTES = 32L * 1024L * 1024L * 1024L
        private const val SPACE_MARGIN = 64L * 1024L * 1024L
        private const val BUFFER_SIZE = 256 * 1024
        private val SHA = Regex("[0-9a-f]{64}")
        private val PART_NAME = Regex("[0-9a-f]{64}-[0-9a-f]{64}\\.part")
        /**
         * Every manifest must list these root files; rootFiles adds one root-level file that is
         * allowed but optional.
         */
        private val required = setOf(
            "DATA.INI",
            "data.grf",
            "texture_sprite.grf",
        )
        private val rootFiles = required + "official_data.grf"

        fun parseManifest(source: String): Manifest {
            val root = JSONObject(source)
            val version = root.getString("version")
            // The schema must be 1 and the version must be 64 lowercase hex digits.
            if (root.getInt("schema") != 1 || !version.matches(SHA)) throw IllegalArgumentException("Formato de manifest não suportado.")
            val files = root.getJSONArray("files")
            // The lower bound is required.size, which is 3.
            if (files.length() !in required.size..5000) throw IllegalArgumentException("Lista de arquivos inválida.")
            val entries = (0 until files.length()).map { index ->
                val item = files.getJSONObject(index)
                Entry(item.getString("path"), item.getLong("size"), item.getString("sha256")).also {
                    require(validPath(it.path) && it.size in 0..MAX_FILE_BYTES && it.sha256.matches(SHA)) {
                        "Arquivo inválido no manifest."
                    }
                }
            }
            // Comparing the set size with the entry count below catches duplicate paths. In the
            // conflict check, "data/a/b" yields the parents "data" and "data/a", so an entry at
            // "data/a" conflicts.
            val paths = entries.mapTo(hashSetOf()) { it.path }
            // No entry may sit at a path that another entry uses as a parent directory.
            val hasConflict = paths.any { path ->
                path.split('/').dropLast(1)
                    .runningReduce { parent, part -> "$parent/$part" }
                    .any { it in paths }
            }
            require(paths.containsAll(required) && paths.size == entries.size && !hasConflict) {
                "Manifest incompleto ou com arquivos duplicados."
            }
            return Manifest(version, entries)
        }

        /**
         * Rejects empty or dot-leading segments, which covers "..", hidden names and doubled or
         * edge slashes, as well as backslashes, colons and control characters. A single-segment
         * path must be in rootFiles; any other path must start with data, System or SystemEN,
         * compared case-sensitively.
         */
        private fun validPath(path: String): Boolean {
            val parts = path.split('/')
            if (path.length !in 1..512 || parts.any { it.isEmpty() ||
                    it.startsWith('.') || it.any { c -> c == '\\' || c == ':' || c.isISOControl() } })
                return false
            return if (parts.size == 1) path in rootFiles
            else parts[0] in setOf("data", "System", "SystemEN")
        }

        private fun checkCancelled(cancelled: () -> Boolean) {
            if (cancelled()) throw Paused()
        }

        /**
         * Streams the file through SHA-256; by default the hashing never reports cancellation.
         */
        private fun digest(file: File, cancelled: () -> Boolean = { false }) =
            MessageDigest.getInstance("SHA-256").run {
                file.inputStream().use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        checkCancelled(cancelled)
                        val count = input.read(buffer)
                        if (count < 0) break
                        update(buffer, 0, count)
                    }
                }
                digest().toHex()
            }

        /**
         * Two lowercase hex digits per byte, matching the SHA regex.
         */
        private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
        /**
         * Uses binary units and the default locale's decimal separator; for example, 1,610,612,736
         * bytes gives "1.5 GB".
         */
        fun formatSize(bytes: Long) = when {
            bytes >= 1024L * 1024L * 1024L -> "%.1f GB".format(bytes / 1_073_741_824.0)
            bytes >= 1024L * 1024L -> "%.1f MB".format(bytes / 1_048_576.0)
            else -> "%.1f KB".format(bytes / 1024.0)
        }
    }
}
