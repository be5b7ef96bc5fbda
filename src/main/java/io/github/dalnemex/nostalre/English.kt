package io.github.dalnemex.nostalre

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object English {
    const val REPO = "rotranslator/ROenglishRE"

    /** The ROenglishRE commit that the file list and every file are fetched at. */
    const val SHA = "4a4abafd3fc6e360b57b41c297e9f9340fc66a26"

    fun interface Http {
        @Throws(IOException::class)
        fun get(url: String): Response
    }

    class Response(val code: Int, val body: ByteArray)

    /** Throws IOException on network failure; a non-200 answer comes back with an empty body. */
    val web: Http = Http { url ->
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = 15_000
        con.readTimeout = 30_000
        try {
            val code = con.responseCode
            Response(code, if (code == 200) con.inputStream.use { it.readBytes() } else ByteArray(0))
        } finally {
            con.disconnect()
        }
    }

    fun treeUrl(sha: String = SHA) = "https://api.github.com/repos/$REPO/git/trees/$sha?recursive=1"

    fun rawUrl(path: String, sha: String = SHA) =
        "https://raw.githubusercontent.com/$REPO/$sha/${quote(path)}"

    /** Percent-encodes UTF-8 bytes for a URL path, keeping '/' separators. */
    private fun quote(path: String): String = buildString {
        for (b in path.toByteArray(Charsets.UTF_8)) {
            // Kotlin bytes are signed, so masking maps 0xC3 back to 195 instead of -61.
            val c = b.toInt() and 0xFF
            // The c < 0x80 test keeps non-ASCII letters from passing isLetterOrDigit, so every
            // multi-byte UTF-8 sequence is encoded byte by byte.
            if (c < 0x80 && (c.toChar().isLetterOrDigit() || c.toChar() in "_.-~/")) {
                append(c.toChar())
            } else {
                append("%%%02X".format(c))
            }
        }
    }

    /** git's blob id of the given contents, as listed in the file tree. */
    fun blobSha(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-1")
        // git hashes a blob as the header "blob <byte count>", a NUL byte, then the contents, so
        // the result matches the tree's sha only for identical bytes.
        md.update("blob ${bytes.size}\u0000".toByteArray(Charsets.UTF_8))
        return md.digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
