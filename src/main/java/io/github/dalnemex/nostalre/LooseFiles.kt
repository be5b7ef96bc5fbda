/*
 * Maps each file under the given data directories, keyed by its decoded relative path, and builds
 * the argument list for a GRF server. When two directories contain the same path, the earlier
 * directory's file is kept. The arguments are the game directory, the fixed value 8001, an
 * optional --loose pair, and then the archives in the order given.
 */
package io.github.dalnemex.nostalre

import java.io.File
import java.nio.charset.Charset

object LooseFiles {
    private val cp949 = Charset.forName("MS949")

    fun layers(dataDirs: List<File>): Map<String, File> {
        val files = LinkedHashMap<String, File>()
        dataDirs.filter(File::isDirectory).forEach { directory ->
            directory.walkTopDown()
                .filter(File::isFile)
                .forEach { file ->
                    val path = file.relativeTo(directory).path
                    // putIfAbsent keeps the first directory's file when a path repeats.
                    files.putIfAbsent(decode(path), file)
                }
        }
        return files
    }

    // Paths read as Latin-1 are reinterpreted as CP949 when that yields valid text.
    private fun decode(relative: String): String {
        // Characters above 255 cannot round-trip through ISO-8859-1, so such paths are returned
        // unchanged.
        if (relative.any { it.code >= 256 }) return relative
        val decoded = String(relative.toByteArray(Charsets.ISO_8859_1), cp949)
        return if (decoded.contains('\uFFFD')) relative else decoded
    }

    fun grfServerArgs(gameDir: File, english: File?, archives: List<File>): List<String> = buildList {
        add(gameDir.path)
        add("8001")
        if (english != null) {
            add("--loose")
            add(english.path)
        }
        archives.forEach { add(it.path) }
    }
}
