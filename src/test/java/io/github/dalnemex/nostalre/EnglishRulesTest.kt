/*
 * Drives EnglishDownload and EnglishInstall through lambdas instead of a network, a converter and
 * a disk check. One lambda answers the tree URL with a JSON listing and every other URL with the
 * file bytes, one records each requested sleep, and one reports free space. Each test expects a
 * Failure message or a status sequence, then checks that no file or version is left behind.
 */
package io.github.dalnemex.nostalre

import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The English text's download and install rules, on a listing and files made here.
@RunWith(RobolectricTestRunner::class)
class EnglishRulesTest {
    /**
     * Each test instance gets its own temporary folder, so files written by one test are not seen
     * by another.
     */
    private val src = Files.createTempDirectory("english").toFile()
    private val body = "hello".toByteArray()
    private val sleeps = mutableListOf<Long>()

    /**
     * The listing holds one blob whose sha comes from body, so a download that returns any other
     * bytes does not match it.
     */
    private fun listing(truncated: Boolean = false) = JSONObject().put("truncated", truncated).put("tree", JSONArray()
        .put(JSONObject().put("path", "data/a.txt").put("type", "blob").put("sha", English.blobSha(body)).put("size", body.size))
    ).toString().toByteArray()

    /**
     * The lambdas are, in order, the fetcher, the list of needed paths, the sleeper and the
     * free-space probe.
     */
    private fun download(
        file: ByteArray = body,
        truncated: Boolean = false,
        free: Long = Long.MAX_VALUE,
        needed: List<String> = listOf("data/a.txt"),
    ) = EnglishDownload({ url ->
        English.Response(200, if (url == English.treeUrl()) listing(truncated) else file)
    }, { needed }, { sleeps += it }, { free }).download(src)

    private fun failure(block: () -> Unit) = assertThrows(EnglishDownload.Failure::class.java, block).message

    @Test
    fun aWrongBlobIsRetriedThenFails() {
        assertEquals("Download of data/a.txt failed: contents do not match", failure { download(file = "other".toByteArray()) })
        // Three waits, doubling from 1000 ms, are requested before the failure is thrown.
        assertEquals(listOf(1000L, 2000L, 4000L), sleeps)
        assertFalse(File(src, "data/a.txt").exists())
    }

    @Test
    fun pathsOutsideTheFolderTruncatedListingsAndTooLittleSpaceAreRefused() {
        assertEquals("refusing a path outside the download: ../a.txt", failure { download(needed = listOf("../a.txt")) })
        assertEquals("GitHub's file list came back truncated", failure { download(truncated = true) })
        // With 1000 bytes free the five-byte file is still refused, and the message asks for 51
        // MB.
        assertEquals("Not enough free space: English text needs 51 MB free", failure { download(free = 1000) })
    }

    @Test
    fun aFailingConverterIsReportedWithItsLastLine() {
        val dirs = EnglishText.Dirs(src)
        val statuses = mutableListOf<EnglishText.Status>()
        // The second lambda stands in for the converter, returning exit code 2 with output whose
        // last non-blank line is what Failed should carry.
        EnglishInstall(dirs, File(src, "db"), { _, _ -> }) { _, _, _ ->
            EnglishInstall.Result(2, "reading\nerror: no items\n\n")
        }.run { statuses += it }
        assertEquals(EnglishText.Status.Failed("error: no items"), statuses.last())
        assertEquals(EnglishText.Status.Converting, statuses[statuses.size - 2])
        // A failed install leaves no version file, so status reads NotInstalled rather than
        // Failed.
        assertFalse(dirs.version.exists())
        assertEquals(EnglishText.Status.NotInstalled, EnglishText.status(dirs))
    }
}
