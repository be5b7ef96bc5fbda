/*
 * Drives the whole app under Robolectric as a player would. Before each test it downloads the game
 * data from the launcher, names the account Player_1 and waits for the server ports. Tests act
 * through clicks on visible texts and dispatched key events, then check the view tree, the save
 * database and the host's counters. The English offer dialog that opens on entering the characters
 * screen is dismissed with notNow in every test except the one that installs the text.
 */
package io.github.dalnemex.nostalre

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ContentValues
import android.view.KeyEvent
import android.widget.EditText
import com.android.internal.view.menu.MenuItemImpl
import io.github.dalnemex.nostalre.stubs.Host
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class CharactersTest {
    private lateinit var host: Host
    private lateinit var main: MainActivity

    /** Downloads the game data, names the account and opens the characters screen. */
    @Before
    fun enter() {
        host = Host()
        main = host.start()
        // Waits until the launcher asks for a download, so the Baixar label is present.
        host.until("the plan") { main.status().startsWith("É preciso baixar") }
        main.root.click("Baixar")
        host.until("the download") { main.status() == "Dados do jogo instalados." }
        main.root.click("Jogar")
        host.idle()
        // The dialog here is the user name prompt; Player_1 fits the 4 to 23 character rule.
        dialog.input().setText("Player_1")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        // Waits for every server port before any test talks to the servers.
        ServerService.waitPorts(*ServerService.PORTS.toIntArray())
    }

    @After
    fun close() = host.close()

    /**
     * Sends a down and then an up, since screens act on the first down and the activity's back
     * action fires on up.
     */
    private fun key(code: Int) {
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun notNow() {
        if (dialog.isShowing) dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
    }

    /** Back to the launcher and in again, so the list is read anew. */
    private fun reenter() {
        // Back returns to the launcher, and Jogar builds a new characters screen that reads the
        // list again.
        key(KeyEvent.KEYCODE_BACK)
        main.root.click("Jogar")
        host.idle()
    }

    @Test
    fun aCharacterIsCreatedThroughTheCreatorAndListed() {
        notNow()
        assertTrue("1   Free slot" in main.root.texts())
        main.root.click("Create")
        assertTrue("CHARACTERS › NEW CHARACTER" in main.root.texts())
        assertTrue("page 1 / 3" in main.root.texts())
        // L1 and R1 page the creator across three pages, wrapping from page 1 back to page 3.
        key(KeyEvent.KEYCODE_BUTTON_L1)
        assertTrue("page 3 / 3" in main.root.texts())
        key(KeyEvent.KEYCODE_BUTTON_R1)
        assertTrue("page 1 / 3" in main.root.texts())
        main.root.all().filterIsInstance<EditText>().single().setText("Hero")
        main.root.click("Create")
        host.until("the new character") { "Hero" in main.root.texts() }
        // The character lands in slot 0, shown as row 1, as a level 1 Novice with 40 HP.
        assertTrue("1   Hero · Novice 1" in main.root.texts())
        assertTrue("HP 40 / 40" in main.root.texts())
        assertTrue("iz_int" in main.root.texts())
    }

    @Test
    fun aCharacterIsDeletedAfterTheConfirmingPressAndRefusalsAreShown() {
        notNow()
        val id = CharServer.create("Player_1", "Hero", 0, 1, 0, 1, 0)
        // Puts the character in a guild, so the first delete is refused.
        SaveDb.open(main).use { it.update("char", ContentValues().apply { put("guild_id", 1) }, "char_id = ?", arrayOf("$id")) }
        reenter()
        main.root.click("Delete")
        assertTrue("Press again to delete" in main.root.texts())
        main.root.click("Press again to delete")
        // The refusal's message appears in the help line, and the character stays.
        host.until("the refusal") { "Leave the guild first." in main.root.texts() }
        SaveDb.open(main).use { it.update("char", ContentValues().apply { put("guild_id", 0) }, "char_id = ?", arrayOf("$id")) }
        main.root.click("Delete")
        main.root.click("Press again to delete")
        // With the guild cleared, the same two presses delete it and slot 1 becomes free.
        host.until("the deletion") { "Hero was deleted." in main.root.texts() }
        assertTrue("1   Free slot" in main.root.texts())
        assertEquals(emptyList<Character>(), Characters.list(main, Account.id(main)!!))
    }

    @Test
    fun changedSettingsRestartTheServerWithThem() {
        notNow()
        main.root.click("Settings")
        assertTrue("CHARACTERS › SETTINGS" in main.root.texts())
        main.root.click("›")
        main.root.click("Save and restart server")
        val conf = File(Paths(main).server, "conf/import/battle_conf.txt")
        // Two starts: one from entering and one from the restart after saving; the config file
        // must also carry the changed rate.
        host.until("the restart") { host.serverStarts == 2 && conf.readText().contains("base_exp_rate: 200") }
        assertEquals(2, ServerConf.rates(main).baseExp)
        assertTrue("CHARACTERS" in main.root.texts())
    }

    @Test
    fun playStartsTheServerAgainAfterItsNotificationStoppedIt() {
        notNow()
        val notification = shadowOf(main.getSystemService(NotificationManager::class.java)).getNotification(1)
        // Sends the notification's Stop action, then checks that Play brings the server back by
        // waiting on its ports again.
        notification.actions.single { it.title == "Stop" }.actionIntent.send()
        host.idle()
        assertTrue(ServerService.awaitStopped())
        reenter()
        ServerService.waitPorts(*ServerService.PORTS.toIntArray())
    }

    @Test
    fun englishTextIsInstalledServedAndRemoved() {
        // This test skips notNow and accepts the English offer instead.
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.until("the install") { dialog.window!!.decorView.texts().contains("English text installed.") }
        // The install restarts the server, making two starts; removal makes three.
        host.until("the restart") { host.serverStarts == 2 }
        assertEquals("Stand-in message table#\nCharacter Select#\n", GameFiles.get("data/msgstringtable.txt")?.decodeToString())
        dialog.dismiss()
        main.root.click("Settings")
        main.root.click("Remove")
        // Removal needs a second tap, as deletion does.
        main.root.click("Tap again to remove")
        host.until("the second restart") { host.serverStarts == 3 }
        assertFalse(EnglishText.installed(main))
        assertNull(GameFiles.get("data/luafiles514/lua files/datainfo/jobname.lub"))
    }

    @Test
    fun playOpensTheGameWithTheLoginAndTheChatPanelWorks() {
        notNow()
        CharServer.create("Player_1", "Hero", 0, 1, 0, 1, 0)
        reenter()
        main.root.click("Play")
        host.idle()
        val game = host.game!!
        assertEquals("Player_1:0", game.takeLogin())
        // The login is handed over once; a second take returns null.
        assertNull(game.takeLogin())

        game.openChatDraft("", 70)
        host.idle()
        val panel = ShadowDialog.getLatestDialog()
        val input = panel.window!!.decorView.all().filterIsInstance<EditText>().single()
        input.setText("hello")
        panel.window!!.decorView.click("Enviar")
        // Results carry a leading mark: plus for a send, equals for a close with a draft left,
        // minus for a dismissal. A send clears the field.
        assertEquals("+hello", game.takeChatDraftResult())
        assertEquals("", input.text.toString())

        // Opens the Frases popup, walks the submenus by title and invokes the last item.
        fun phrases(vararg path: String) {
            panel.window!!.decorView.click("Frases")
            var menu = ShadowPopupMenu.getLatestPopupMenu().menu
            for (label in path.dropLast(1)) menu = (0 until menu.size()).map(menu::getItem).single { it.title == label }.subMenu!!
            ((0 until menu.size()).map(menu::getItem).single { it.title == path.last() } as MenuItemImpl).invoke()
        }
        input.setText("gg")
        phrases("Salvar texto como frase")
        input.setText("")
        phrases("Inserir no campo", "gg")
        assertEquals("gg", input.text.toString())
        phrases("Excluir frase", "gg")
        // Deleting the only saved phrase leaves an empty JSON list in the chat preferences.
        assertEquals("[]", game.getSharedPreferences("chat", 0).getString("quick_phrases", null))

        panel.window!!.decorView.click("Fechar")
        host.idle()
        assertEquals("=gg", game.takeChatDraftResult())
        game.openChatDraft("", 70)
        host.idle()
        ShadowDialog.getLatestDialog().dismiss()
        host.idle()
        assertEquals("-", game.takeChatDraftResult())
    }
}
