package io.github.dalnemex.nostalre

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import io.github.dalnemex.nostalre.stubs.Host
import io.github.dalnemex.nostalre.stubs.Web
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private var host: Host? = null

    @After
    fun close() {
        host?.close()
    }

    private fun start(web: File = File("stubs/web"), intent: Intent? = null): Pair<Host, MainActivity> {
        val started = Host(web)
        host = started
        return started to started.start(intent)
    }

    /**
     * single() fails the test if the screen holds no LauncherView or more than one.
     */
    private fun launcher(main: MainActivity) = main.root.all().filterIsInstance<LauncherView>().single()

    @Test
    fun newsAreShownAndAPostOpens() {
        val (host, main) = start()
        // The news arrive in the background, so the test polls for a headline rather than reading
        // the screen at once.
        host.until("the news") { "Servidor local pronto" in main.root.texts() }
        main.root.click("Servidor local pronto")
        host.idle()
        // dialog is the latest Robolectric dialog, here the one the post opened.
        assertTrue(dialog.window!!.decorView.texts().any { it.contains("roda os servidores do jogo") })
        dialog.dismiss()
        main.root.click("Ver todas ›")
        host.idle()
        // The link opens an outside page, so Host keeps its intent in started instead of launching
        // an activity.
        assertEquals(LauncherNews.PAGE, host.started.last().dataString)
    }

    @Test
    fun missingNewsSayTheyFailed() {
        val (host, main) = start(Files.createTempDirectory("web").toFile())
        host.until("the news failure") { "Não foi possível buscar as notícias." in main.root.texts() }
    }

    @Test
    fun aNewerApkIsOfferedAndItsInstallAsksForConfirmation() {
        val (host, main) = start()
        val button = launcher(main).updateApk
        host.until("the update button") { button.visibility == View.VISIBLE }
        assertTrue(button.contentDescription.contains("0.3.2-ptbr-beta.35"))
        button.performClick()
        // Host answers a committed install session with a confirmation intent, which lands in
        // started because no app activity handles it.
        host.until("the install confirmation") {
            host.started.any { it.action == "android.content.pm.action.CONFIRM_INSTALL" }
        }
        // Web logs each request by host and path, so this shows the APK was fetched from the
        // update location.
        assertTrue(Web.requests.any { it.startsWith("updates.example/downloads/Ragnarok-PTBR-Beta.apk") })
    }

    @Test
    fun gameDataDownloadsThenPlayStartsTheServerAndAsksForAName() {
        val (host, main) = start()
        host.until("the plan") { main.status().startsWith("É preciso baixar") }
        val play = launcher(main).primary
        assertEquals("Baixar", play.text)
        play.performClick()
        host.until("the download") { main.status() == "Dados do jogo instalados." }
        // After a download the game folder is files/game inside the app's own storage.
        assertEquals(File(main.filesDir, "game"), GameDir.get(main))
        play.performClick()
        host.idle()
        dialog.input().setText("no")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // A rejected name keeps the dialog open and puts the rule on the input as its error.
        assertTrue(dialog.isShowing)
        assertEquals("Use 4 to 23 letters (A to Z), digits or _, with no spaces.", dialog.input().error)
        dialog.input().setText("Player_1")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals("Player_1", Account.name(main))
        assertTrue("CHARACTERS" in main.root.texts())
        // Waits on every port in PORTS, showing that accepting the name started the servers.
        ServerService.waitPorts(*ServerService.PORTS.toIntArray())
    }

    @Test
    fun aPausedDownloadResumesWithARange() {
        val web = Files.createTempDirectory("web").toFile()
        File("stubs/web").copyRecursively(web)
        val data = File(web, "downloads.example/downloads/ragnarok-android-v2")
        // Padding data.grf by 48 shl 20 bytes (48 × 1,048,576) makes the download long enough to
        // pause partway.
        File(data, "data.grf").appendBytes(ByteArray(48 shl 20))
        val manifest = JSONObject(File(data, "manifest.json").readText())
        val files = manifest.getJSONArray("files")
        // Each entry's size and SHA-256 are recomputed so the manifest matches the padded files.
        for (i in 0 until files.length()) {
            val entry = files.getJSONObject(i)
            val bytes = File(data, entry.getString("path")).readBytes()
            entry.put("size", bytes.size).put("sha256", sha256(bytes))
        }
        File(data, "manifest.json").writeText(manifest.toString())
        val (host, main) = start(web)
        host.until("the plan") { main.status().startsWith("É preciso baixar") }
        val play = launcher(main).primary
        play.performClick()
        val parts = File(main.filesDir, "downloads")
        // Sleeps without idling the looper until a .part file passes 1 MiB; shl binds before >, so
        // the limit is 1 shl 20 bytes.
        while (parts.listFiles().orEmpty().none { it.name.endsWith(".part") && it.length() > 1 shl 20 }) Thread.sleep(1)
        assertEquals("Pausar", play.text)
        play.performClick()
        host.until("the pause") { main.status() == "Download pausado." }
        assertEquals("Continuar", play.text)
        play.performClick()
        host.until("the download") { main.status() == "Dados do jogo instalados." }
        // The resumed request carries a range starting above zero, which the regex finds in Web's
        // log.
        assertTrue(Web.requests.any { Regex(".*/data.grf bytes=[1-9]\\d*-").matches(it) })
    }

    @Test
    fun aChosenFolderIsRefusedWithItsProblemOrSaved() {
        // Starting with the CHOOSE_DIR action makes the activity open the folder picker at once.
        val (host, main) = start(intent = Intent(MainActivity.CHOOSE_DIR))
        host.idle()
        val pick = host.started.single { it.action == Intent.ACTION_OPEN_DOCUMENT_TREE }
        // The tree URI names primary:Games/ro, which the app resolves to that path under external
        // storage, the folder made next.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Games/ro")
        val folder = File(Environment.getExternalStorageDirectory(), "Games/ro").apply { mkdirs() }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(tree))
        // An empty folder is refused: its problem text is shown and no game folder is saved.
        assertEquals(GameDir.problem(folder), main.status())
        assertEquals(null, GameDir.get(main))
        // With data.grf present the same pick is saved, and the status shows GameDir.warning for
        // it.
        File(folder, "data.grf").writeBytes(File("stubs/web/downloads.example/downloads/ragnarok-android-v2/data.grf").readBytes())
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(folder, GameDir.get(main))
        assertEquals(GameDir.warning(folder), main.status())
    }
}
