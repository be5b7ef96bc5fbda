/*
 * Downloads the news feed over HTTPS, caps the body size, parses it as JSON and returns up to
 * LIMIT posts; any status, size, schema or missing-field problem surfaces as a thrown exception.
 */
package io.github.dalnemex.nostalre

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * GET the launcher news feed:
 *   { "schema": 1, "posts": [ { title, date, body }, ... ] }
 *
 * At most LIMIT posts are returned.
 */
object LauncherNews {
    const val LIMIT = 3

    /** The full news page. */
    const val PAGE = "https://launcher.example/site/#noticias"

    private const val ROOT = "https://launcher.example/site/"
    private const val FEED = ROOT + "launcher-news.php"

    data class Post(val title: String, val date: String, val body: String)

    /** @throws Exception on any failure. */
    fun fetch(): List<Post> {
        val con = URL(FEED).openConnection() as HttpsURLConnection
        try {
            con.connectTimeout = 5_000
            con.readTimeout = 5_000
            // With redirects off, a 3xx reply reaches the status check below and is rejected
            // rather than followed.
            con.instanceFollowRedirects = false
            if (con.responseCode != 200) error("Notícias indisponíveis.")
            val text = con.inputStream.bufferedReader().use { r ->
                val sb = StringBuilder()
                val buf = CharArray(4096)
                while (true) {
                    val n = r.read(buf)
                    if (n < 0) break
                    // Checked before appending, so a body over 256,000 chars throws
                    // IllegalArgumentException, while exactly 256,000 still passes.
                    require(sb.length + n <= 256_000) { "Feed de notícias inválido." }
                    sb.appendRange(buf, 0, n)
                }
                sb.toString()
            }
            val root = JSONObject(text)
            require(root.getInt("schema") == 1)
            val posts = root.getJSONArray("posts")
            // A feed with 5 posts yields 3, and an empty array yields an empty list.
            val n = minOf(posts.length(), LIMIT)
            return List(n) { i ->
                val p = posts.getJSONObject(i)
                Post(p.getString("title"), p.getString("date"), p.getString("body"))
            }
        } finally {
            // Runs on both success and failure, releasing the connection.
            con.disconnect()
        }
    }
}
