/*
 * Reads an account's characters from the save database and turns each row into a Character. One
 * column list builds the SELECT and also gives each value's cursor index, so a column added there
 * is both queried and found by name. Stat and trait names serve as column names and, uppercased,
 * as labels.
 */
package io.github.dalnemex.nostalre

import android.content.Context

object Characters {
    private val STATS = listOf("str", "agi", "vit", "int", "dex", "luk")
    private val TRAITS = listOf("pow", "sta", "wis", "spl", "con", "crt")

    /**
     * Unknown ids fall back to "Job" followed by the number.
     */
    fun jobName(job: Int) = JobNames.NAMES[job] ?: "Job $job"

    /** The account's characters that aren't deleted, ordered by slot. */
    fun list(context: Context, accountId: Int): List<Character> =
        SaveDb.open(context).use { db ->
            val columns = listOf(
                "char_id", "char_num", "name", "class", "base_level", "job_level",
                "zeny", "hp", "max_hp", "sp", "max_sp", "ap", "max_ap",
                "last_map", "sex", "hair", "hair_color", "last_login",
            ) + STATS + TRAITS
            // The account id is passed as a bind argument, and rows with a non-zero delete_date
            // are left out.
            db.rawQuery(
                "SELECT ${columns.joinToString { "`$it`" }} FROM `char` " +
                    "WHERE account_id = ? AND delete_date = 0 ORDER BY char_num",
                arrayOf(accountId.toString()),
            ).use { cursor ->
                generateSequence { if (cursor.moveToNext()) cursor else null }.map { c ->
                    fun int(name: String) = c.getInt(columns.indexOf(name))
                    // SQL NULL comes back as null, so each caller picks a default or keeps it
                    // nullable.
                    fun text(name: String) = columns.indexOf(name)
                        .let { if (c.isNull(it)) null else c.getString(it) }
                    // The lazy sequence is drained by toList inside use, before cursor and
                    // database close. Any sex value other than F, NULL included, becomes 1.
                    Character(
                        id = int("char_id"),
                        slot = int("char_num"),
                        name = text("name") ?: "",
                        job = int("class"),
                        baseLevel = int("base_level"),
                        jobLevel = int("job_level"),
                        zeny = int("zeny"),
                        hp = int("hp"),
                        maxHp = int("max_hp"),
                        sp = int("sp"),
                        maxSp = int("max_sp"),
                        ap = int("ap"),
                        maxAp = int("max_ap"),
                        stats = STATS.map { it.uppercase() to int(it) },
                        traits = TRAITS.map { it.uppercase() to int(it) },
                        map = text("last_map") ?: "",
                        sex = if (text("sex") != "F") 1 else 0,
                        hair = int("hair"),
                        hairColor = int("hair_color"),
                        lastLogin = text("last_login"),
                    )
                }.toList()
            }
        }
}
