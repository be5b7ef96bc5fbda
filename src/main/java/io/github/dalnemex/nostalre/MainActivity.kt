/*
 * Hosts every screen in one activity by swapping the content view through show, which also
 * installs the key handler and back action that dispatchKeyEvent tries first. At start three
 * threads run: news, the release check and the server install. A successful install sets
 * serverReady and leads into checkData, whose result sets the primary action to download, resume,
 * update or play. Play starts the server service, asks once for an account name and opens the
 * characters screen. Every worker reports back through runOnUiThread, and state with refresh keeps
 * the launcher's status, label, handler and progress together.
 */
package io.github.dalnemex.nostalre

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import java.io.File
import kotlin.concurrent.thread

/**
 * The start: the launcher (news, app update, game data, server install), then the account, the
 * characters and their settings, each screen shown in turn in this one activity.
 */
class MainActivity : Activity() {
    /**
     * Set in onCreate before anything else uses it.
     */
    private lateinit var launcher: LauncherView
    private val download by lazy { GameDataDownload(filesDir) }
    /**
     * Written on download threads and read on the UI thread, hence Volatile; null makes the next
     * download run its own check.
     */
    @Volatile private var plan: GameDataDownload.Plan? = null
    private var release: ApkUpdate.Release? = null
    private var serverReady = false
    /**
     * True while a download thread runs; progress callbacks check it so that updates still queued
     * after the thread ends are dropped.
     */
    private var downloading = false
    /**
     * Read through the pause lambda on the download thread; pause sets it and startDownload clears
     * it.
     */
    @Volatile private var pausing = false
    private var status = "Preparando o servidor…"
    private var action = "Jogar"
    private var percent: Int? = null
    /**
     * Current handler of the primary button; display is told whether it is null.
     */
    private var onPrimary: (() -> Unit)? = null
    /** The folder this activity last started the server on. */
    private var server: File? = null
    /**
     * Set by show together with back; null leaves keys to back handling and then the default
     * dispatch.
     */
    private var keys: ((KeyEvent) -> Boolean)? = null
    private var back: (() -> Unit)? = null
    /**
     * The English progress dialog while an install runs; being non-null also stops a second
     * install from starting.
     */
    private var english: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launcher = LauncherView(this)
        // The handler is read at click time, so state can swap the action without touching the
        // listener.
        launcher.primary.setOnClickListener { onPrimary?.invoke() }
        launcher.settings.setOnClickListener { openSettings(::showLauncher) }
        launcher.updateApk.setOnClickListener { updateApk() }
        showLauncher()
        // Shows the news area empty first; the news thread replaces it with the posts, or with the
        // failed flag when fetching threw.
        launcher.showNews(null, false, ::readPost, ::openPortal)
        refresh()
        thread(name = "news") {
            val posts = runCatching { LauncherNews.fetch() }.getOrNull()
            runOnUiThread { launcher.showNews(posts, posts == null, ::readPost, ::openPortal) }
        }
        thread(name = "apk") {
            // A failed check and a null result are both dropped, leaving release as it was.
            runCatching { ApkUpdate.check(BuildConfig.VERSION_CODE.toLong()) }.getOrNull()?.let {
                runOnUiThread {
                    release = it
                    refresh()
                }
            }
        }
        thread(name = "server-install") {
            // A failure leaves serverReady false and shows the error with no handler, so nothing
            // is retried from this screen.
            val installed = runCatching { if (Installer.needed(this)) Installer.run(this) }
            runOnUiThread {
                installed.onFailure { state(it.message ?: it.toString(), "Jogar", null) }
                    .onSuccess {
                        serverReady = true
                        checkData()
                    }
            }
        }
        // An intent with CHOOSE_DIR opens the folder picker at launch; onNewIntent handles the
        // same action when the activity already runs.
        if (intent?.action == CHOOSE_DIR) chooseDir()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == CHOOSE_DIR) chooseDir()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) Ui.hideSystemBars(window)
    }

    /**
     * The current screen's key handler goes first. Back and B then go to the screen's back action,
     * which fires on key up; both events are consumed, so the system never sees either while a
     * back action is set.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (keys?.invoke(event) == true) return true
        val leave = back
        if (leave != null && event.keyCode in listOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B)) {
            if (event.action == KeyEvent.ACTION_UP) leave()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Both handlers are always replaced, so a call that omits them clears the previous screen's,
     * as showLauncher does.
     */
    private fun show(view: View, keys: ((KeyEvent) -> Boolean)? = null, back: (() -> Unit)? = null) {
        setContentView(view)
        this.keys = keys
        this.back = back
    }

    private fun showLauncher() = show(launcher)

    // ── Launcher ────────────────────────────────────────────────────────────
    private fun state(status: String, action: String, onPrimary: (() -> Unit)?, percent: Int? = null) {
        // Stores the launcher's whole display state and redraws. percent defaults to null, so
        // callers that leave it out clear the progress value.
        this.status = status
        this.action = action
        this.onPrimary = onPrimary
        this.percent = percent
        refresh()
    }

    private fun refresh() = launcher.display(
        status, action, onPrimary != null, serverReady && !downloading, percent, release?.name,
    )

    private fun readPost(post: LauncherNews.Post) {
        Ui.show(AlertDialog.Builder(this).setTitle(post.title)
            .setMessage("${post.date}\n\n${post.body}").setPositiveButton("Fechar", null))
    }

    private fun openPortal() {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LauncherNews.PAGE))) }
    }

    private fun updateApk() {
        val release = release ?: return
        // Keeps the current action and handler, so the primary button still works while the APK
        // downloads.
        state("Baixando o APK ${release.name}…", action, onPrimary)
        thread(name = "apk-install") {
            val result = runCatching { ApkUpdate.install(this, release) }
            runOnUiThread {
                // Shows the failure's message, otherwise asks the user to confirm the
                // installation.
                state(result.exceptionOrNull()?.let { "Falha ao atualizar o APK: ${it.message ?: it}" }
                    ?: "Confirme a instalação do APK ${release.name}.", action, onPrimary)
            }
        }
    }

    private fun checkData() {
        // No handler while checking, so the primary button cannot act before the result arrives.
        state("Verificando os dados do jogo…", "Jogar", null)
        thread(name = "data-check") {
            val result = runCatching { download.check() }
            runOnUiThread {
                result.onSuccess { found ->
                    plan = found
                    // Nothing pending and no install needed means ready. Otherwise the label says
                    // Continuar for a partial install, Atualizar when a manifest is already
                    // installed, and Baixar otherwise.
                    if (found.pending.isEmpty() && !found.needsInstall) {
                        ready("Dados do jogo prontos.")
                    } else {
                        // A size of 0 with changes still due gives the update wording instead of a
                        // size.
                        val size = found.bytesToDownload
                        state(
                            if (size > 0) "É preciso baixar ${GameDataDownload.formatSize(size)} de dados do jogo."
                            else "Os dados do jogo precisam ser atualizados.",
                            if (download.hasIncompleteInstall()) "Continuar"
                            else if (download.hasInstalledManifest()) "Atualizar" else "Baixar",
                            ::startDownload,
                        )
                    }
                }.onFailure {
                    val message = it.message ?: it.toString()
                    // A failed check still allows play when the data already installed is ready;
                    // otherwise it offers a retry.
                    if (download.ready()) ready("Não foi possível verificar atualizações: $message")
                    else state(message, "Tentar de novo", ::checkData)
                }
            }
        }
    }

    private fun ready(message: String) = state(message, "Jogar", ::play)

    private fun pause() {
        pausing = true
    }

    private fun startDownload() {
        downloading = true
        pausing = false
        state("Iniciando o download…", "Pausar", ::pause, 0)
        thread(name = "data-download") {
            val result = runCatching {
                // Reuses the plan from checkData; after a failure the plan is null and a fresh
                // check runs here, on the worker thread.
                val current = plan ?: download.check().also { plan = it }
                download.install(current, { pausing }) { progress ->
                    runOnUiThread {
                        if (!downloading) return@runOnUiThread
                        // Integer percent of bytes: 512 MB of 2048 MB gives 25. A total of zero
                        // counts as 100, which also avoids dividing by zero.
                        val value = if (progress.total > 0) (progress.downloaded * 100 / progress.total).toInt() else 100
                        state("Baixando ${progress.file}: ${GameDataDownload.formatSize(progress.downloaded)} " +
                            "de ${GameDataDownload.formatSize(progress.total)}", "Pausar", ::pause, value)
                    }
                }
            }
            runOnUiThread {
                downloading = false
                result.onSuccess {
                    // Makes the downloaded directory the game folder.
                    GameDir.set(this, download.directory)
                    ready("Dados do jogo instalados.")
                }.onFailure {
                    // A pause keeps the plan and the last percent, so Continuar resumes from
                    // there; any other failure drops the plan, so the retry checks again.
                    if (it is GameDataDownload.Paused) {
                        state(it.message ?: "", "Continuar", ::startDownload, percent)
                    } else {
                        plan = null
                        state(it.message ?: it.toString(), "Tentar de novo", ::startDownload)
                    }
                }
            }
        }
    }

    // ── Game folder and server ──────────────────────────────────────────────
    private fun chooseDir() {
        runCatching { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_DIR) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Ignores other requests, cancelled pickers and results with no URI.
        if (requestCode != REQUEST_DIR || resultCode != RESULT_OK || uri == null) return
        val dir = GameDir.fromTree(uri)
        val problem = GameDir.problem(dir)
        // A folder with a problem is shown but not saved, and the current action stays.
        if (problem != null) {
            state(problem, action, onPrimary, percent)
            return
        }
        GameDir.set(this, dir)
        state(GameDir.warning(dir) ?: "Pasta do jogo: ${dir.path}", action, onPrimary, percent)
        // Restarts only if this activity has already started a server; otherwise the new folder is
        // used on the next play.
        if (server != null) restartServer()
    }

    private fun play() {
        // With no saved folder, shows the download directory's problem or a request to choose a
        // folder, and keeps play as the action.
        val dir = GameDir.get(this) ?: run {
            state(GameDir.problem(download.directory) ?: "Escolha a pasta do jogo.", "Jogar", ::play)
            return
        }
        // Each Play starts it, as its notification may have stopped it; a running service ignores this.
        ServerService.start(this, dir)
        server = dir
        // The name is asked only while none is stored; after that, play goes straight to the
        // characters.
        if (Account.name(this) == null) askName() else showCharacters(null)
    }

    /** Stops the server and starts it again on the saved folder, so it reads new settings. */
    private fun restartServer() {
        // server is cleared before the stop, so a second restart arriving meanwhile returns early.
        // awaitStopped blocks only the worker thread, and the start uses whatever folder is saved
        // when it returns.
        if (server == null) return
        stopService(Intent(this, ServerService::class.java))
        server = null
        thread(name = "server-restart") {
            ServerService.awaitStopped()
            runOnUiThread {
                GameDir.get(this)?.let {
                    ServerService.start(this, it)
                    server = it
                }
            }
        }
    }

    // ── Account and characters ──────────────────────────────────────────────
    private fun askName() {
        val input = EditText(this).apply {
            hint = "User name"
            isSingleLine = true
            // Caps typing at 23 characters; the rest of the rule is checked when OK is pressed.
            filters = arrayOf(InputFilter.LengthFilter(23))
        }
        val dialog = Ui.show(AlertDialog.Builder(this).setTitle("Choose your user name")
            .setMessage("4 to 23 letters, digits or _.").setView(input)
            .setPositiveButton("OK", null).setNegativeButton("Cancel", null))
        // The listener is replaced after the dialog is shown, so an invalid name keeps the dialog
        // open with an error instead of closing it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val name = input.text.toString().trim()
            if (!Account.NAME.matches(name)) {
                input.error = "Use 4 to 23 letters (A to Z), digits or _, with no spaces."
                return@setOnClickListener
            }
            Account.setName(this, name)
            dialog.dismiss()
            showCharacters(null)
        }
    }

    private fun showCharacters(chosen: Int?) {
        // A new screen on each call reads the character list again; leaving settings from it
        // returns to a fresh screen.
        val screen = CharactersScreen(this, chosen, ::createCharacter, ::startGame,
            { openSettings { showCharacters(null) } }, ::showLauncher)
        show(screen.view(), screen::onKey, ::showLauncher)
        if (EnglishText.offerOnce(this)) offerEnglish()
    }

    private fun createCharacter(freeSlot: Int?) {
        // The creator gets the slot to fill, the slot count, hair options and the two start map
        // values read with false and true. Finishing opens the characters on the new slot, and
        // cancelling opens them on the default slot.
        val creator = Creator(this, freeSlot, CharactersScreen.SLOTS, ServerConf.hair(this),
            Pair(ServerConf.startMap(this, false).orEmpty(), ServerConf.startMap(this, true).orEmpty()),
            { slot -> showCharacters(slot) }, { showCharacters(null) })
        show(creator.view(), creator::onKey) { showCharacters(null) }
    }

    private fun startGame(character: Character) {
        // The login extra joins the account name and slot with a colon, e.g. Player_1:0 for slot
        // 0.
        startActivity(Intent(this, GameActivity::class.java)
            .putExtra(GameActivity.LOGIN_EXTRA, "${Account.name(this)}:${character.slot}"))
    }

    // ── Settings and English text ───────────────────────────────────────────
    private fun openSettings(leave: () -> Unit) {
        // lateinit lets the callbacks be built before settings exists. Removing the English text
        // restarts the server and reopens settings; installing reopens them when the install ends.
        lateinit var settings: SettingsScreen
        settings = SettingsScreen(this, Account.isGm(this), { remove ->
            if (remove) {
                EnglishText.remove(EnglishText.Dirs(this))
                restartServer()
                openSettings(leave)
            } else {
                installEnglish { openSettings(leave) }
            }
        }) { changed ->
            if (changed) restartServer()
            leave()
        }
        // Back goes to settings.close, whose changed flag triggers a restart before leaving.
        show(settings.view(), null, settings::close)
        settings.focusFirst()
    }

    private fun offerEnglish() {
        Ui.show(AlertDialog.Builder(this).setTitle("English text")
            .setMessage("Install the game's item, skill and quest text in English? It downloads " +
                "about 100 MB.\n\n${EnglishText.CREDIT}")
            .setPositiveButton("Install") { _, _ -> installEnglish {} }
            .setNeutralButton("Website") { _, _ ->
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(EnglishText.LINK))) }
            }
            .setNegativeButton("Not now", null))
    }

    private fun installEnglish(done: () -> Unit) {
        // Only one install runs at a time; a second request returns without ever calling done.
        if (english != null) return
        val dialog = Ui.show(AlertDialog.Builder(this).setTitle("English text")
            .setMessage("Starting…").setPositiveButton("OK", null))
        english = dialog
        thread(name = "english") {
            EnglishText.install(this).run { status ->
                runOnUiThread {
                    dialog.setMessage(when (status) {
                        is EnglishText.Status.Downloading -> status.progress.let {
                            "Downloading: ${it.files} of ${it.totalFiles} files, " +
                                "${GameDataDownload.formatSize(it.bytes)} of ${GameDataDownload.formatSize(it.totalBytes)}"
                        }
                        EnglishText.Status.Converting -> "Converting…"
                        is EnglishText.Status.Installed -> "English text installed."
                        is EnglishText.Status.Failed -> "English text was not installed: ${status.message}"
                        EnglishText.Status.NotInstalled -> "Not installed."
                    })
                    // Only Installed or Failed releases the guard and calls done, and only
                    // Installed restarts the server, so the server picks up the new text.
                    if (status is EnglishText.Status.Installed || status is EnglishText.Status.Failed) {
                        english = null
                        if (status is EnglishText.Status.Installed) restartServer()
                        done()
                    }
                }
            }
        }
    }

    companion object {
        const val CHOOSE_DIR = "io.github.dalnemex.nostalre.CHOOSE_DIR"
        private const val REQUEST_DIR = 1
    }
}
