package io.github.dalnemex.nostalre

import android.content.Context
import java.io.File

/**
 * Reads the server's conf files and writes the settings picked in the app
 * into its conf/import/ and npc/ files.
 */
object ServerConf {

    /** Every key that scales an item drop. */
    private val DROP_KEYS = listOf(
        "item_rate_common", "item_rate_common_boss", "item_rate_common_mvp",
        "item_rate_heal", "item_rate_heal_boss", "item_rate_heal_mvp",
        "item_rate_use", "item_rate_use_boss", "item_rate_use_mvp",
        "item_rate_equip", "item_rate_equip_boss", "item_rate_equip_mvp",
        "item_rate_mvp", "item_rate_adddrop", "item_group_rate", "item_rate_treasure",
    )

    /** Every key that scales a card drop. */
    private val CARD_KEYS = listOf(
        "item_rate_card", "item_rate_card_boss", "item_rate_card_mvp",
    )

    /** The hair style and color ranges, per sex and for Doram. */
    data class Hair(val male: IntRange, val female: IntRange, val doram: IntRange, val colors: IntRange) {
        // Doram overrides sex. Sex 1 picks the male range and any other value the female one.
        fun styles(sex: Int, doram: Boolean): IntRange =
            if (doram) this.doram else if (sex == 1) male else female
    }

    /** The knobs the launcher turns, with the steps its sliders move them by. */
    data class Rates(
        val baseExp: Int = 1,
        val jobExp: Int = 1,
        val drop: Int = 1,
        val card: Int = 1,
    ) {
        fun toMap(): Map<String, Int> =
            mapOf("base_exp" to baseExp, "job_exp" to jobExp, "drop" to drop, "card" to card)

        companion object {
            /** The allowed multipliers, from 1 up to 1000. */
            val STEPS = listOf(1, 2, 3, 5, 10, 25, 50, 100, 250, 500, 1000)

            fun from(saved: Map<String, *>): Rates {
                // A saved value that isn't an Int, or isn't one of STEPS, falls back to 1. A stale
                // or hand-edited pref can't load an unlisted multiplier.
                fun pick(key: String): Int = (saved[key] as? Int)?.takeIf { it in STEPS } ?: 1
                return Rates(pick("base_exp"), pick("job_exp"), pick("drop"), pick("card"))
            }
        }
    }

    /** The world knobs: the population engine and its shell count, mob density and spawn rate. */
    data class World(
        val ai: Boolean = true,
        val maxShells: Int = 200,
        val density: Int = 100,
        val monsters: Int = 100,
        val respawn: Int = 1,
    ) {
        fun toMap(): Map<String, Any> = mapOf(
            "ai" to ai, "max_shells" to maxShells, "density" to density, "monsters" to monsters,
            "respawn" to respawn,
        )

        companion object {
            val MAX_STEPS = listOf(50, 100, 200, 300, 500)
            val DENSITY_STEPS = listOf(50, 100, 150, 200, 300)
            val MONSTER_STEPS = listOf(50, 100, 150, 200, 300)
            val RESPAWN_STEPS = listOf(1, 2, 3, 5, 10)

            fun from(saved: Map<String, *>): World {
                // Defaults come from a fresh World, so they live only in the constructor.
                val base = World()
                return World(
                    ai = saved["ai"] as? Boolean ?: base.ai,
                    maxShells = pick(saved, "max_shells", MAX_STEPS, base.maxShells),
                    density = pick(saved, "density", DENSITY_STEPS, base.density),
                    monsters = pick(saved, "monsters", MONSTER_STEPS, base.monsters),
                    respawn = pick(saved, "respawn", RESPAWN_STEPS, base.respawn),
                )
            }

            // A value outside the step list falls back to the default rather than to the nearest
            // step.
            private fun pick(saved: Map<String, *>, key: String, steps: List<Int>, base: Int): Int =
                (saved[key] as? Int)?.takeIf { it in steps } ?: base
        }
    }

    /** The battle and char settings, each with its import overrides applied. */
    fun battle(context: Context): Map<String, String> = read(context, "battle/client.conf", "import/battle_conf.txt")
    fun char(context: Context): Map<String, String> = read(context, "char_athena.conf", "import/char_conf.txt")

    /** Reads "key: value" lines out of the server's conf files, later files overriding earlier ones. */
    private fun read(context: Context, vararg files: String): Map<String, String> {
        val dir = File(Paths(context).server, "conf")
        val settings = mutableMapOf<String, String>()
        for (name in files) {
            val file = File(dir, name)
            // A missing file is skipped, so the import file is optional. Keys read later overwrite
            // earlier ones.
            if (!file.isFile) continue
            file.forEachLine { raw ->
                // Drop trailing "//" comments before splitting.
                val line = raw.substringBefore("//")
                val colon = line.indexOf(':')
                // Skips lines with no colon, and lines whose colon comes first and would give an
                // empty key. Only the first colon splits, so later colons stay in the value.
                if (colon <= 0) return@forEachLine
                settings[line.substring(0, colon).trim()] = line.substring(colon + 1).trim()
            }
        }
        return settings
    }

    /** The hair ranges, read from the battle conf. */
    fun hair(context: Context): Hair {
        val conf = battle(context)
        // Style 0 is never offered, even when the conf allows it. Missing or non-numeric keys fall
        // back to 23 styles, 10 Doram styles and colors 0..8.
        val min = maxOf(1, conf["min_hair_style"]?.toIntOrNull() ?: 0)
        val max = conf["max_hair_style"]?.toIntOrNull() ?: 23
        return Hair(
            male = min..(conf["max_hair_style_male"]?.toIntOrNull() ?: max),
            female = min..max,
            doram = min..(conf["max_hair_style_doram"]?.toIntOrNull() ?: 10),
            colors = (conf["min_hair_color"]?.toIntOrNull() ?: 0)..(conf["max_hair_color"]?.toIntOrNull() ?: 8),
        )
    }

    /** The map a new character starts on, or null when it isn't set. */
    fun startMap(context: Context, doram: Boolean): String? =
        char(context)[if (doram) "start_point_doram" else "start_point"]
            ?.substringBefore(',')?.trim()?.ifEmpty { null }

    /** battle_conf.txt, kept in step with the launcher's sliders and the world. */
    fun battleFile(rates: Rates, world: World): String = buildString {
        append("// Written by the nostalRE app at every server start: the rates and world picked in its settings\n")
        // Multipliers become percents, where 100 means normal: a multiplier of 5 writes 500. MVP
        // experience follows the base experience multiplier.
        appendSetting("base_exp_rate", rates.baseExp * 100)
        appendSetting("mvp_exp_rate", rates.baseExp * 100)
        appendSetting("job_exp_rate", rates.jobExp * 100)
        DROP_KEYS.forEach { appendSetting(it, rates.drop * 100) }
        CARD_KEYS.forEach { appendSetting(it, rates.card * 100) }
        appendSetting("population_engine_enable", if (world.ai) 1 else 0)
        appendSetting("population_engine_max_count", world.maxShells)
        appendSetting("population_engine_density_pct", world.density)
        appendSetting("mob_count_rate", world.monsters)
        // Integer division turns the spawn-rate multiplier into a delay percent: 1 gives 100, 2
        // gives 50, 3 gives 33, 10 gives 10. A respawn of 0 would throw, so it must come from
        // RESPAWN_STEPS.
        appendSetting("mob_spawn_delay", 100 / world.respawn)
    }

    private fun StringBuilder.appendSetting(key: String, value: Int) =
        append("$key: $value").append('\n')

    private fun ratePrefs(context: Context) =
        context.getSharedPreferences("rates", Context.MODE_PRIVATE)

    fun rates(context: Context): Rates = Rates.from(ratePrefs(context).all)

    fun saveRates(context: Context, rates: Rates) {
        // The inner apply is Kotlin's scope function on the editor. The trailing apply() is
        // Editor.apply, which commits in the background.
        ratePrefs(context).edit().apply {
            rates.toMap().forEach { (key, value) -> putInt(key, value) }
        }.apply()
    }

    private fun worldPrefs(context: Context) =
        context.getSharedPreferences("world", Context.MODE_PRIVATE)

    fun world(context: Context): World = World.from(worldPrefs(context).all)

    fun saveWorld(context: Context, world: World) {
        worldPrefs(context).edit().apply {
            world.toMap().forEach { (key, value) ->
                when (value) {
                    is Boolean -> putBoolean(key, value)
                    else -> putInt(key, value as Int)
                }
            }
        }.apply()
    }

    /** Rewrites battle_conf.txt from the saved settings; call before every start. */
    fun writeBattle(context: Context) {
        val file = File(Paths(context).server, "conf/import/battle_conf.txt")
        // conf/import/ may not exist yet.
        file.parentFile?.mkdirs()
        // The whole file is replaced at every start, so hand edits to it don't survive.
        file.writeText(battleFile(rates(context), world(context)))
    }

    /**
     * The custom NPCs that can be turned off. [label] is what the user sees;
     * [file] names the script in npc/custom/ and is the key its switch is
     * saved under.
     */
    enum class Helper(val file: String, val label: String) {
        JOB_MASTER("jobmaster", "Job Master"),
        WARPER("warper", "Warper"),
        HEALER("healer", "Healer"),
        STYLIST("stylist", "Stylist"),
        RESET("resetnpc", "Reset Girl"),
    }

    /** The delnpc lines that unload the given custom NPCs. */
    fun helpersFile(off: Set<Helper>): String = buildString {
        append("// Written by the nostalRE app at every server start: the custom NPCs turned off in its settings\n")
        // Entries follow declaration order, so the file's line order stays the same whatever order
        // the set holds.
        Helper.entries.filter { it in off }.forEach { append("delnpc: npc/custom/${it.file}.txt\n") }
    }

    private fun helperPrefs(context: Context) =
        context.getSharedPreferences("helpers", Context.MODE_PRIVATE)

    /** The NPCs whose switch is off; everything is on by default. */
    fun helpersOff(context: Context): Set<Helper> {
        val prefs = helperPrefs(context)
        // A switch never saved reads as on, so only an explicit false turns a helper off.
        return Helper.entries.filterTo(mutableSetOf()) { !prefs.getBoolean(it.file, true) }
    }

    fun saveHelpersOff(context: Context, off: Set<Helper>) {
        helperPrefs(context).edit().apply {
            // The stored flag means "on", the inverse of the off set. helpersOff reads it with the
            // same polarity.
            Helper.entries.forEach { putBoolean(it.file, it !in off) }
        }.apply()
    }

    /** Rewrites npc/nostalre_off.conf from the saved switches; call before every start. */
    fun writeHelpers(context: Context) {
        File(Paths(context).server, "npc/nostalre_off.conf")
            .writeText(helpersFile(helpersOff(context)))
    }

}
