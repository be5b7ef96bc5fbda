/*
 * Stand-in for the web the app reaches (news, app update, game data, the English translation): a
 * small HTTP server on a free loopback port that serves a folder as <host>/<path>, with Range
 * requests, and the routing of every https:// URL the app opens to it. The app's code is not
 * changed: its connections are still HttpsURLConnections.
 */
package io.github.dalnemex.nostalre.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.cert.Certificate
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection

object Web {
    private const val PORT = "nostalre.web.port"
    private var server: HttpServer? = null

    /** Each request as "host/path" with its Range header, if any, after a space. */
    val requests = CopyOnWriteArrayList<String>()

    fun start(root: File) {
        stop()
        requests.clear()
        val base = root.canonicalFile
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            exchange.use {
                val path = exchange.requestURI.path.removePrefix("/")
                val range = exchange.requestHeaders.getFirst("Range")
                requests += path + (range?.let { " $it" } ?: "")
                val file = File(base, path).canonicalFile
                if (!file.isFile || !file.path.startsWith(base.path + File.separator)) {
                    exchange.sendResponseHeaders(404, -1)
                    return@use
                }
                val size = file.length()
                val from = range?.let { Regex("bytes=(\\d+)-").matchEntire(it) }?.groupValues?.get(1)?.toLong()
                if (from != null && from < size) {
                    exchange.responseHeaders.add("Content-Range", "bytes $from-${size - 1}/$size")
                    exchange.sendResponseHeaders(206, size - from)
                } else {
                    exchange.sendResponseHeaders(200, if (size == 0L) -1 else size)
                }
                file.inputStream().use { input ->
                    input.skip(from?.takeIf { it < size } ?: 0)
                    input.copyTo(exchange.responseBody)
                }
            }
        }
        http.start()
        server = http
        System.setProperty(PORT, http.address.port.toString())
        route()
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // The factory can be set once in a JVM; the port it routes to is read at each connection.
    private fun route() {
        if (System.getProperty("$PORT.routed") != null) return
        System.setProperty("$PORT.routed", "1")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    val local = URL("http://127.0.0.1:${System.getProperty(PORT)}/${url.host}${url.path}")
                    return Local(url, local.openConnection() as HttpURLConnection)
                }
            }
        }
    }

    /** An https connection carried by a plain one to the local server. */
    private class Local(url: URL, private val inner: HttpURLConnection) : HttpsURLConnection(url) {
        override fun connect() = inner.connect()
        override fun disconnect() = inner.disconnect()
        override fun usingProxy() = false
        override fun getCipherSuite() = "NONE"
        override fun getLocalCertificates(): Array<Certificate>? = null
        override fun getServerCertificates(): Array<Certificate> = emptyArray()
        override fun setConnectTimeout(timeout: Int) { inner.connectTimeout = timeout }
        override fun setReadTimeout(timeout: Int) { inner.readTimeout = timeout }
        override fun setInstanceFollowRedirects(followRedirects: Boolean) { inner.instanceFollowRedirects = followRedirects }
        override fun setUseCaches(useCaches: Boolean) { inner.useCaches = useCaches }
        override fun setRequestProperty(key: String, value: String?) = inner.setRequestProperty(key, value)
        override fun getResponseCode() = inner.responseCode
        override fun getInputStream(): InputStream = inner.inputStream
        override fun getErrorStream(): InputStream? = inner.errorStream
        override fun getHeaderField(name: String?): String? = inner.getHeaderField(name)
        override fun getHeaderField(n: Int): String? = inner.getHeaderField(n)
        override fun getHeaderFieldKey(n: Int): String? = inner.getHeaderFieldKey(n)
        override fun getHeaderFields(): Map<String, List<String>> = inner.headerFields
        override fun getContentLength() = inner.contentLength
        override fun getContentLengthLong() = inner.contentLengthLong
    }
}
