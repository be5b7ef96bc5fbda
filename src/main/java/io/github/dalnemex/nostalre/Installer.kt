package io.github.dalnemex.nostalre

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipInputStream

object Installer {
    private const val KEY = "installed_update_time"

    fun needed(context: Context): Boolean =
        prefs(context).getLong(KEY, 0) != updateTime(context)

    // Extrai o servidor, cria as pastas e copia o banco inicial; ao terminar,
    // grava o lastUpdateTime do pacote.
    fun run(context: Context) {
        val paths = Paths(context)
        unzip(context, "server.zip", paths.server)
        paths.save.mkdirs()
        paths.logs.mkdirs()

        // Copiado só quando ainda não existe; um banco já presente fica como está.
        val database = File(paths.save, "ragnarok.db")
        // An existing database survives updates, and its saved data is kept.
        if (!database.exists()) {
            // Copied under another name and moved in whole, so a copy that fails partway leaves
            // no database behind and the next run copies it again.
            val part = File(paths.save, "ragnarok.db.part")
            context.assets.open("ragnarok.db").use { input ->
                part.outputStream().use { output -> input.copyTo(output) }
            }
            Files.move(part.toPath(), database.toPath())
        }

        // Só ao fim de tudo: se falhou antes, atualiza de novo na próxima.
        prefs(context).edit().putLong(KEY, updateTime(context)).apply()
    }

    // Apaga o destino e extrai nele o zip dos assets.
    private fun unzip(context: Context, asset: String, dest: File) {
        // Only dest is wiped, so files dropped from the zip don't linger from an older install.
        dest.deleteRecursively()
        context.assets.open(asset).buffered().let(::ZipInputStream).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val out = File(dest, entry.name)
                if (entry.isDirectory) {
                    out.mkdirs()
                    continue
                }
                out.parentFile?.mkdirs()
                // copyTo stops at the end of the current entry, and the next loop turn moves to
                // the next one.
                out.outputStream().use { zip.copyTo(it) }
            }
        }
    }

    private fun updateTime(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime

    private fun prefs(context: Context) =
        context.getSharedPreferences("install", Context.MODE_PRIVATE)
}
