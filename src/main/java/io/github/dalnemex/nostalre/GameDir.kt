package io.github.dalnemex.nostalre

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File
import java.io.RandomAccessFile

object GameDir {
    private const val KEY = "game_dir"

    // Pacote principal do Portable BR e o pacote oficial, que pode estar ausente.
    private const val MAIN = "data.grf"
    private const val OFFICIAL = "official_data.grf"

    /**
     * The saved path is checked again on every read, so this gives null once the folder stops
     * passing problem(), for example after its files are deleted.
     */
    fun get(context: Context): File? =
        prefs(context).getString(KEY, null)?.let(::File)?.takeIf(::valid)

    fun set(context: Context, dir: File) {
        prefs(context).edit().putString(KEY, dir.path).apply()
    }

    // O DATA.INI lista os pacotes na ordem em que são carregados. Sem ele, ou
    // sem nenhuma linha válida, usa só o data.grf.
    fun archives(dir: File): List<File> {
        val manifest = File(dir, "DATA.INI")
        val names =
            if (manifest.isFile) {
                manifest.readLines()
                    .mapNotNull { Regex("^\\s*(\\d+)\\s*=\\s*(.+?)\\s*$").find(it)?.destructured }
                    .sortedBy { (index) -> index.toInt() }
                    .map { (_, name) -> name }
                    .ifEmpty { listOf(MAIN) }
            } else {
                listOf(MAIN)
            }
        // Se o official_data.grf existe na pasta mas a lista não o cita, entra no fim.
        val withOfficial = if (File(dir, OFFICIAL).isFile && names.none { it.equals(OFFICIAL, true) }) names + OFFICIAL else names
        return withOfficial.map { File(dir, it) }
    }

    // null quando a pasta serve; senão, o motivo, pronto para virar o erro na tela.
    fun problem(dir: File): String? {
        val archives = archives(dir)
        // Every listed archive must exist, and the first missing one in load order is the one
        // reported.
        archives.firstOrNull { !it.isFile }?.let {
            return "O arquivo ${it.name} está ausente. Escolha a pasta client-windows do Portable BR."
        }
        // Pelo menos um dos pacotes precisa ser um GRF na versão 0x300.
        if (archives.none { grfVersion(it) == 0x300 }) {
            return "A pasta precisa conter os arquivos GRF do Portable BR."
        }
        return null
    }

    fun valid(dir: File) = problem(dir) == null

    // Aviso para o usuário quando a lista de pacotes não inclui o official_data.grf.
    fun warning(dir: File): String? =
        if (archives(dir).any { it.name.equals(OFFICIAL, true) }) {
            null
        } else {
            "No official_data.grf in this folder: monsters, NPCs and items from other " +
                "servers will be invisible. Download it from $OFFICIAL_URL and put it " +
                "next to data.grf."
        }

    const val OFFICIAL_URL = "https://officials.example/misc/custom_officials/"

    // rapido, sem carregar um GRF de vários gigas: lê só o cabeçalho
    private fun grfVersion(file: File): Int? = runCatching {
        RandomAccessFile(file, "r").use { raf ->
            val header = ByteArray(46).also(raf::readFully)
            val magic = String(header, 0, 15, Charsets.ISO_8859_1)
            if (magic.startsWith("Event Horizon") || magic.startsWith("Master of Magic")) {
                (header[42].toInt() and 0xff) or ((header[43].toInt() and 0xff) shl 8)
            } else {
                null
            }
        }
    }.getOrNull()

    // Converte o URI de árvore num caminho: o volume primary é o armazenamento
    // externo, os demais ficam em /storage.
    fun fromTree(uri: Uri): File {
        // "primary:Games/ro" becomes external storage plus Games/ro, and "ABCD-1234:" becomes
        // /storage/ABCD-1234. An id without ':' has an empty path and maps to /storage/<id>.
        val id = DocumentsContract.getTreeDocumentId(uri)!!
        val volume = id.substringBefore(':')
        val path = id.substringAfter(':', "")
        val root =
            if (volume == "primary") Environment.getExternalStorageDirectory()
            else File("/storage", volume)
        return if (path.isEmpty()) root else File(root, path)
    }

    private fun prefs(context: Context) = context.getSharedPreferences("game", Context.MODE_PRIVATE)
}
