package io.github.dalnemex.nostalre

import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL

// Lê os arquivos do jogo pelo servidor HTTP local, guardando em cache as
// respostas mais recentes.
object GameFiles {
    private const val PORT = 8001
    private const val BASE = "http://127.0.0.1:$PORT/"

    private const val CONNECT_TIMEOUT_MS = 3000
    private const val READ_TIMEOUT_MS = 10000

    // Cache LRU das últimas respostas, inclusive dos arquivos ausentes (null).
    private const val CACHED = 64
    /**
     * With access order on, every lookup refreshes an entry, so the least recently used entry is
     * dropped once there are more than 64.
     */
    private val cache = object : LinkedHashMap<String, ByteArray?>(CACHED, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray?>) =
            size > CACHED
    }

    // Retorna nulo quando o arquivo não existe.
    fun get(path: String): ByteArray? {
        // The key check tells a cached null (a missing file) apart from a path not yet fetched.
        synchronized(cache) { if (path in cache) return cache[path] }
        // Waits until the local server listens on the port, because connecting earlier would fail.
        ServerService.waitPorts(PORT)
        val connection = URL(url(path)).openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        val data =
            try {
                // HttpURLConnection throws FileNotFoundException on a 404. Other errors propagate
                // and are not cached.
                connection.inputStream.use { it.readBytes() }
            } catch (e: FileNotFoundException) {
                // o 404 do server quando o arquivo não existe
                null
            } finally {
                connection.disconnect()
            }
        synchronized(cache) { cache[path] = data }
        return data
    }

    // Converte um texto em hexadecimal em bytes e devolve um caractere Latin-1
    // por byte, para que os bytes CP949 passem intactos.
    fun cp949(hex: String): String =
        String(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), Charsets.ISO_8859_1)

    // Escapa em %XX os bytes UTF-8 do caminho, exceto letras e dígitos ASCII e -._~/.
    private fun url(path: String): String {
        val escaped = buildString {
            for (byte in path.toByteArray(Charsets.UTF_8)) {
                val value = byte.toInt() and 0xff
                val c = value.toChar()
                // && binds before ||, and the ASCII test matters because a byte such as 0xE9 read
                // as a Char is a letter. So a space becomes %20 and "é" becomes %C3%A9.
                if (c.isLetterOrDigit() && value < 0x80 || c in "-._~/") {
                    append(c)
                } else {
                    append('%').append("%02X".format(value))
                }
            }
        }
        return BASE + escaped
    }
}
