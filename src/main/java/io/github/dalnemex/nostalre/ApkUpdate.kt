/*
 * Checks a fixed HTTPS JSON file for a newer build and installs the matching APK through a
 * PackageInstaller session. check downloads the small metadata and hands it to newerRelease, which
 * returns a Release only when its versionCode is above the installed one. install then streams
 * that build's APK straight into a session and commits it, and ApkInstallReceiver gets the
 * outcome. Both requests turn off redirects and caching and always disconnect in finally, and
 * failures reach the caller as exceptions.
 */
package io.github.dalnemex.nostalre

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

object ApkUpdate {
    data class Release(val code: Long, val name: String)

    private const val ROOT = "https://updates.example/downloads/"
    private const val VERSION_URL = ROOT + "Ragnarok-PTBR-Beta.json"
    private const val DOWNLOAD_URL = ROOT + "Ragnarok-PTBR-Beta.apk"

    @Throws(IOException::class, JSONException::class)
    fun check(installedCode: Long): Release? {
        val connection = URL(VERSION_URL).openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            // Any status other than 200 fails here, and this includes redirects, which are not
            // followed.
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) throw IllegalStateException("Não foi possível verificar a versão do APK.")

            val body = connection.inputStream.bufferedReader().use { reader ->
                val buffer = CharArray(1024)
                var total = 0
                while (total < buffer.size) {
                    val count = reader.read(buffer, total, buffer.size - total)
                    if (count < 0) break
                    total += count
                }
                // A body that fills the whole 1024-char buffer counts as too large, so valid
                // metadata must be at most 1023 chars.
                if (total == buffer.size) throw IllegalArgumentException("Informações de versão inválidas.")
                String(buffer, 0, total)
            }
            return newerRelease(body, installedCode)
        } finally {
            connection.disconnect()
        }
    }

    @Throws(JSONException::class)
    fun newerRelease(metadata: String, installedCode: Long): Release? {
        val root = JSONObject(metadata)
        val code = root.getLong("versionCode")
        val name = root.getString("versionName")
        if (code <= 0 || name.isBlank()) throw IllegalArgumentException("Versão do APK inválida.")
        // Example: with installed code 12, a remote code of 12 gives null and 13 gives Release(13,
        // name).
        return Release(code, name).takeIf { it.code > installedCode }
    }

    @Throws(IOException::class)
    fun install(context: Context, release: Release) {
        val packageInstaller = context.packageManager.packageInstaller
        val url = Uri.parse(DOWNLOAD_URL)
            .buildUpon()
            .appendQueryParameter("v", release.code.toString())
            .build()
        val connection = URL(url.toString()).openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) throw IllegalStateException("Não foi possível baixar a atualização.")

            val length = connection.contentLengthLong
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                if (length > 0) setSize(length)
            }
            val sessionId = packageInstaller.createSession(params)
            try {
                packageInstaller.openSession(sessionId).use { session ->
                    connection.inputStream.use { input ->
                        session.openWrite("base.apk", 0, length).use { output ->
                            val copied = input.copyTo(output)
                            // && binds tighter than ||. An empty copy always fails, and when the
                            // server sent a length (it is -1 when unknown), the byte count must
                            // match it exactly.
                            if (copied <= 0 || length >= 0 && copied != length) throw IllegalStateException("Download do APK incompleto.")
                            session.fsync(output)
                        }
                    }
                    val status = Intent(context, ApkInstallReceiver::class.java)
                    val pending = PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        status,
                        PendingIntent.FLAG_MUTABLE,
                    )
                    session.commit(pending.intentSender)
                }
            } catch (error: Exception) {
                // runCatching keeps a failed abandon from hiding the original error, which is
                // rethrown.
                runCatching { packageInstaller.abandonSession(sessionId) }
                throw error
            }
        } finally {
            connection.disconnect()
        }
    }
}
