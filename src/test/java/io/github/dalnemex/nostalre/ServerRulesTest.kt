package io.github.dalnemex.nostalre

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import io.github.dalnemex.nostalre.ServerConf.Helper
import io.github.dalnemex.nostalre.ServerConf.Rates
import io.github.dalnemex.nostalre.ServerConf.World
import io.github.dalnemex.nostalre.stubs.Host
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The server install, the account in the save database, the server's conf files, and a server
// that cannot start.
@RunWith(RobolectricTestRunner::class)
class ServerRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    private val host = Host()

    @Before
    fun install() = Installer.run(app)

    @After
    fun close() = host.close()

    @Test
    fun theInstallUnpacksTheBundleAndTheSaveDatabase() {
        val paths = Paths(app)
        assertTrue(File(paths.server, "npc/custom/warper.txt").isFile)
        assertTrue(paths.logs.isDirectory)
        assertEquals(ServerConf.Hair(1..42, 1..42, 1..6, 0..8), ServerConf.hair(app))
        // No account exists until a name is set.
        assertEquals(null, Account.id(app))
        Account.setName(app, "First")
        val id = Account.id(app)
        // Renaming keeps the same account id.
        Account.setName(app, "Second")
        assertEquals(id, Account.id(app))
        assertEquals("Second", Account.name(app))
        assertFalse(Account.isGm(app))
        Account.setGm(app, true)
        assertTrue(Account.isGm(app))
        // A second install must leave the existing database at the same length and keep the
        // account id.
        File(paths.save, "ragnarok.db").appendText("")
        val size = File(paths.save, "ragnarok.db").length()
        Installer.run(app)
        assertEquals(size, File(paths.save, "ragnarok.db").length())
        assertEquals(id, Account.id(app))
    }

    @Test
    fun importsOverrideTheBundlesConf() {
        // max_hair_style 30 caps the first two ranges at 30, while the text after // is dropped
        // and the non-numeric value and keyless line leave the rest as bundled.
        File(Paths(app).server, "conf/import/battle_conf.txt").apply { parentFile!!.mkdirs() }
            .writeText("max_hair_style: 30 // fewer\nmax_hair_style_male: x\n: no key\n")
        assertEquals(ServerConf.Hair(1..30, 1..30, 1..6, 0..8), ServerConf.hair(app))
        assertEquals("iz_int", ServerConf.startMap(app, false))
        assertEquals("lasa_fild01", ServerConf.startMap(app, true))
    }

    @Test
    fun theSettingsWriteBattleConfAndTheHelpersFile() {
        // Rates are multipliers written as percentages: baseExp 5 gives 500 for base and MVP exp,
        // drop 10 gives 1000 for MVP equipment, untouched rates stay 100, and respawn 3 gives a
        // delay of 100 / 3 = 33.
        val battle = ServerConf.battleFile(Rates(baseExp = 5, drop = 10), World(ai = false, respawn = 3)).lines()
        assertTrue("base_exp_rate: 500" in battle && "mvp_exp_rate: 500" in battle && "job_exp_rate: 100" in battle)
        assertTrue("item_rate_equip_mvp: 1000" in battle && "item_rate_card: 100" in battle)
        assertTrue("population_engine_enable: 0" in battle && "mob_spawn_delay: 33" in battle)
        // Each helper turned off becomes a delnpc line for its script; drop(1) skips the first
        // line and blank lines are filtered out.
        assertEquals(listOf("delnpc: npc/custom/jobmaster.txt", "delnpc: npc/custom/resetnpc.txt"),
            ServerConf.helpersFile(setOf(Helper.RESET, Helper.JOB_MASTER)).lines().drop(1).filter(String::isNotEmpty))

        // Saved settings are then written out by writeBattle and writeHelpers; jobExp 25 appears
        // as 2500.
        ServerConf.saveRates(app, Rates(jobExp = 25))
        ServerConf.saveWorld(app, World(density = 150))
        ServerConf.saveHelpersOff(app, setOf(Helper.HEALER))
        ServerConf.writeBattle(app)
        ServerConf.writeHelpers(app)
        val server = Paths(app).server
        assertTrue("job_exp_rate: 2500" in File(server, "conf/import/battle_conf.txt").readLines())
        assertTrue("population_engine_density_pct: 150" in File(server, "conf/import/battle_conf.txt").readLines())
        assertTrue("delnpc: npc/custom/healer.txt" in File(server, "npc/nostalre_off.conf").readLines())
    }

    @Test
    fun aServerThatCannotStartIsReportedAndTheOthersStillStart() {
        // Deleting the map server's binary makes that one server fail to start.
        File(Paths(app).bin, "libmapserver.so").delete()
        val service = Robolectric.buildService(ServerService::class.java,
            Intent().putExtra(ServerService.EXTRA_GAME_DIR, Files.createTempDirectory("game").toString()))
            .create().startCommand(0, 1)
        try {
            // The other three ports still open, showing one failed start does not stop the rest.
            ServerService.waitPorts(6900, 6121, 8001)
            // Notification id 1 carries the failure text.
            val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
            assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("map-server did not start"))
        } finally {
            service.destroy()
        }
        assertTrue(ServerService.awaitStopped())
    }

    @Test
    fun savedValuesOffTheStepsFallBack() {
        // Values off the allowed steps or of the wrong type fall back: base_exp 7 and job_exp "2"
        // give defaults while card 5 is kept, and density 120 falls back while ai and respawn are
        // kept.
        assertEquals(Rates(card = 5), Rates.from(mapOf("base_exp" to 7, "job_exp" to "2", "card" to 5)))
        assertEquals(World(ai = false, respawn = 10), World.from(mapOf("ai" to false, "density" to 120, "respawn" to 10)))
    }
}
