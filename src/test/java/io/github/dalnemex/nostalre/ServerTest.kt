package io.github.dalnemex.nostalre

import android.content.ContentValues
import android.content.Intent
import io.github.dalnemex.nostalre.stubs.Host
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    /**
     * Turns a CharServer.Error into its message and gives null when the call succeeds; any other
     * exception still fails the test.
     */
    private fun refusal(block: () -> Unit): String? =
        try { block(); null } catch (e: CharServer.Error) { e.message }

    @Test
    fun theServersCreateListAndDeleteCharactersAndServeGameFiles() = Host().use {
        val app = RuntimeEnvironment.getApplication()
        Installer.run(app)
        Account.setName(app, "Tester")
        val game = Files.createTempDirectory("game").toFile()
        File("stubs/web/downloads.example/downloads/ragnarok-android-v2/data.grf").copyTo(File(game, "data.grf"))
        File(game, "data/hello.txt").apply { parentFile!!.mkdirs() }.writeText("hello")
        val service = Robolectric.buildService(ServerService::class.java,
            Intent().putExtra(ServerService.EXTRA_GAME_DIR, game.path)).create().startCommand(0, 1)
        try {
            ServerService.waitPorts(*ServerService.PORTS.toIntArray())
            // Starting the service writes battle_conf and the helpers file, with rates at 100 when
            // nothing is saved.
            assertTrue(File(Paths(app).server, "conf/import/battle_conf.txt").readText().contains("base_exp_rate: 100"))
            assertTrue(File(Paths(app).server, "npc/nostalre_off.conf").isFile)

            // The numbers are slot, hair, hair colour, sex and job, as the listing below shows:
            // slot 0, hair 5, colour 2, sex 1, job 0.
            val id = CharServer.create("Tester", "Hero", 0, 5, 2, 1, 0)
            val hero = Characters.list(app, Account.id(app)!!).single()
            assertEquals(listOf(id, 0, "Hero", 0, 5, 2, 1, "iz_int"),
                listOf(hero.id, hero.slot, hero.name, hero.job, hero.hair, hero.hairColor, hero.sex, hero.map))
            // Job 4218 in slot 1 starts on lasa_fild01 instead of iz_int.
            val doram = CharServer.create("Tester", "Cat", 1, 2, 0, 0, 4218)
            assertEquals("lasa_fild01", Characters.list(app, Account.id(app)!!).single { it.id == doram }.map)

            assertEquals("That name is already taken.", refusal { CharServer.create("Tester", "Hero", 2, 1, 0, 1, 0) })
            // Slot 0 is held by Hero, and slot 9 gets the same refusal.
            assertEquals("There is no free character slot.", refusal { CharServer.create("Tester", "Other", 0, 1, 0, 1, 0) })
            assertEquals("There is no free character slot.", refusal { CharServer.create("Tester", "Other", 9, 1, 0, 1, 0) })
            assertEquals("That name can't be used. Try letters and digits only.",
                refusal { CharServer.create("Tester", "", 2, 1, 0, 1, 0) })
            assertEquals("The login server refused the account.", refusal { CharServer.delete("Nobody", id) })

            // A nonzero guild id blocks deletion; the party case is set up next by clearing the
            // guild and setting party_id.
            SaveDb.open(app).use { it.update("char", ContentValues().apply { put("guild_id", 7) }, "char_id = ?", arrayOf("$id")) }
            assertEquals("Leave the guild first.", refusal { CharServer.delete("Tester", id) })
            SaveDb.open(app).use {
                it.update("char", ContentValues().apply { put("guild_id", 0); put("party_id", 3) }, "char_id = ?", arrayOf("$id"))
            }
            assertEquals("Leave the party first.", refusal { CharServer.delete("Tester", id) })
            SaveDb.open(app).use { it.update("char", ContentValues().apply { put("party_id", 0) }, "char_id = ?", arrayOf("$id")) }
            // With both ids back at zero the deletion goes through, leaving only the doram
            // character.
            CharServer.delete("Tester", id)
            assertEquals(listOf(doram), Characters.list(app, Account.id(app)!!).map { it.id })

            // GameFiles reads from the game folder given to the service; a missing path gives
            // null.
            assertEquals("hello", GameFiles.get("data/hello.txt")?.decodeToString())
            assertNull(GameFiles.get("data/missing.txt"))
        } finally {
            service.destroy()
        }
        assertTrue(ServerService.awaitStopped())
        // After stopping, none of the server ports is open.
        assertFalse(ServerService.PORTS.any(ServerService::portOpen))
    }
}
