/*
 * Tests, without the UI, the rules behind the launcher's background jobs: manifest parsing,
 * installing verified game data from a local web root, the newer-release check and the game folder
 * checks. Files are published into a temporary directory that the Web stub serves. Each manifest
 * entry lists a path, a size and a hex SHA-256 from sha256.
 */
package io.github.dalnemex.nostalre

import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import io.github.dalnemex.nostalre.stubs.Web
import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A manifest's hex SHA-256 of [bytes]. */
fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

// The rules under the launcher's jobs: the game data manifest and install, the app's release
// check, and the game folder.
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    /**
     * A temporary web root; the site folder below it is what the download URL reaches once
     * Web.start runs.
     */
    private val web = Files.createTempDirectory("web").toFile()
    private val site = File(web, "downloads.example/v2").apply { mkdirs() }
    /**
     * A real archive from the test stubs, used as the content of every GRF entry.
     */
    private val grf = File("stubs/web/downloads.example/downloads/ragnarok-android-v2/data.grf").readBytes()

    @After
    fun stop() = Web.stop()

    /**
     * The version is a SHA-256 hex string throughout; the plain v1 tested below is refused.
     */
    private fun manifest(files: Map<String, ByteArray>, version: String = sha256(byteArrayOf(1))) = JSONObject()
        .put("schema", 1).put("version", version)
        .put("files", JSONArray(files.map { (path, bytes) ->
            JSONObject().put("path", path).put("size", bytes.size).put("sha256", sha256(bytes))
        })).toString()

    /**
     * The smallest set the parser accepts: the index file and two archives; leaving out
     * texture_sprite.grf is refused.
     */
    private val base = mapOf("DATA.INI" to "0=data.grf\n".toByteArray(), "data.grf" to grf, "texture_sprite.grf" to grf)

    /** Publishes [files] with a manifest of [listed] (the same files unless told otherwise). */
    private fun publish(files: Map<String, ByteArray>, version: String, listed: Map<String, ByteArray> = files) {
        // listed can differ from files, letting a test serve content that does not match the
        // manifest's hash.
        files.forEach { (path, bytes) -> File(site, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes) }
        File(site, "manifest.json").writeText(manifest(listed, version))
    }

    @Test
    fun aManifestIsRefusedForABadPathADuplicateOrAMissingRequiredFile() {
        // Replaces the whole files list of a valid manifest, so each case differs from the good
        // set only by the entry added or dropped.
        fun refused(files: List<Pair<String, ByteArray>>) = assertThrows(IllegalArgumentException::class.java) {
            GameDataDownload.parseManifest(JSONObject(manifest(base)).put("files", JSONArray(files.map { (path, bytes) ->
                JSONObject().put("path", path).put("size", bytes.size).put("sha256", sha256(bytes))
            })).toString())
        }
        val good = base.toList()
        // An extra top-level official_data.grf is accepted, giving four files.
        assertEquals(4, GameDataDownload.parseManifest(manifest(base + ("official_data.grf" to grf))).files.size)
        // Refused in turn: a parent path, a hidden file, an unknown top folder, an unlisted
        // top-level archive, a duplicate path, a path inside a file and a set missing a required
        // archive.
        refused(good + ("../escape" to grf))
        refused(good + ("data/.hidden" to grf))
        refused(good + ("other/file.txt" to grf))
        refused(good + ("loose.grf" to grf))
        refused(good + ("data.grf" to grf))
        refused(good + ("data.grf/inside" to grf))
        refused(good.filter { it.first != "texture_sprite.grf" } + ("data/x" to grf))
        assertThrows(IllegalArgumentException::class.java) { GameDataDownload.parseManifest(manifest(base, "v1")) }
    }

    @Test
    fun filesAreVerifiedAndThoseTheManifestDropsAreRemoved() {
        Web.start(web)
        val root = Files.createTempDirectory("root").toFile()
        val download = GameDataDownload(root, URL("https://downloads.example/v2/manifest.json"))
        publish(base + ("data/old.txt" to "old".toByteArray()), sha256(byteArrayOf(1)))
        val first = download.check()
        // On an empty root, all four published files are pending.
        assertEquals(4, first.pending.size)
        download.install(first, { false }) {}
        assertTrue(download.ready())
        assertTrue(File(download.directory, "data/old.txt").isFile)

        // The new version drops old.txt and adds new.txt: only the new file is pending, yet the
        // install still needs to run and removes the dropped file.
        publish(base + ("data/new.txt" to "new".toByteArray()), sha256(byteArrayOf(2)))
        val second = download.check()
        assertEquals(listOf("data/new.txt"), second.pending.map { it.path })
        assertTrue(second.needsInstall && second.requiresFileChanges)
        download.install(second, { false }) {}
        assertFalse(File(download.directory, "data/old.txt").exists())
        assertEquals("new", File(download.directory, "data/new.txt").readText())
        assertFalse(download.check().needsInstall)

        // The served bad.txt does not match its listed hash, so the install fails verification and
        // the data stops counting as ready.
        publish(mapOf("data/bad.txt" to "tampered".toByteArray()), sha256(byteArrayOf(3)),
            base + ("data/new.txt" to "new".toByteArray()) + ("data/bad.txt" to "original".toByteArray()))
        val third = download.check()
        val mismatch = assertThrows(IOException::class.java) { download.install(third, { false }) {} }
        assertEquals("Falha na verificação de data/bad.txt. Tente baixar novamente.", mismatch.message)
        assertFalse(download.ready())
        // Sizes use binary units with one decimal: 1536 MiB shows as 1.5 GB and 2 MiB as 2.0 MB.
        assertEquals("1.5 GB", GameDataDownload.formatSize(1536L shl 20))
        assertEquals("2.0 MB", GameDataDownload.formatSize(2L shl 20))
    }

    @Test
    fun onlyAValidNewerReleaseIsOffered() {
        val metadata = """{"versionCode": 43, "versionName": "0.3.2"}"""
        // A release is offered only when its code is above the installed code; a zero code or a
        // blank name is rejected.
        assertEquals(ApkUpdate.Release(43, "0.3.2"), ApkUpdate.newerRelease(metadata, 42))
        assertNull(ApkUpdate.newerRelease(metadata, 43))
        assertThrows(IllegalArgumentException::class.java) {
            ApkUpdate.newerRelease("""{"versionCode": 0, "versionName": "x"}""", 0)
        }
        assertThrows(IllegalArgumentException::class.java) {
            ApkUpdate.newerRelease("""{"versionCode": 44, "versionName": " "}""", 0)
        }
    }

    @Test
    fun theGameFolderLoadsItsArchivesInOrderAndNeedsAGrf() {
        val dir = Files.createTempDirectory("game").toFile()
        // Numbered lines are trimmed and ordered by number, and other lines are skipped;
        // official_data.grf is appended after them when it exists.
        File(dir, "DATA.INI").writeText("[Data]\n2=b.grf\n 1 = a.grf \nnot a line\n")
        assertEquals(listOf("a.grf", "b.grf"), GameDir.archives(dir).map { it.name })
        File(dir, "official_data.grf").writeBytes(grf)
        assertEquals(listOf("a.grf", "b.grf", "official_data.grf"), GameDir.archives(dir).map { it.name })
        // The first listed archive that is missing is the one reported.
        assertEquals("O arquivo a.grf está ausente. Escolha a pasta client-windows do Portable BR.", GameDir.problem(dir))
        File(dir, "a.grf").writeText("not an archive")
        File(dir, "b.grf").writeText("not an archive either")
        File(dir, "official_data.grf").writeText("nor this")
        // When no file is a readable archive the general message is given; one valid listed
        // archive clears it.
        assertEquals("A pasta precisa conter os arquivos GRF do Portable BR.", GameDir.problem(dir))
        File(dir, "b.grf").writeBytes(grf)
        assertNull(GameDir.problem(dir))
        assertNull(GameDir.warning(dir))
        File(dir, "official_data.grf").delete()
        // Without official_data.grf the folder is accepted but warned about.
        assertTrue(GameDir.warning(dir)!!.startsWith("No official_data.grf"))

        // Tree URIs on the primary volume map to external storage, and other volume ids map to
        // /storage followed by the id.
        fun tree(id: String): Uri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", id)
        assertEquals(File(Environment.getExternalStorageDirectory(), "Games/ro"), GameDir.fromTree(tree("primary:Games/ro")))
        assertEquals(File("/storage/ABCD-1234"), GameDir.fromTree(tree("ABCD-1234:")))
    }
}
