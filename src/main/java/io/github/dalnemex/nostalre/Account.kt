package io.github.dalnemex.nostalre

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase

/**
 * The single player account, kept in the save database's `login` table and
 * mirrored by name in the app's preferences.
 */
object Account {
    /**
     * Usernames are 4 to 23 ASCII letters, digits or underscores.
     */
    val NAME = Regex("[A-Za-z0-9_]{4,23}")
    private const val KEY_NAME = "username"
    /**
     * Every name written by setName gets this same password.
     */
    const val PASSWORD = "ragnarokoffline"
    private const val GM_GROUP = 99

    fun name(context: Context): String? =
        prefs(context).getString(KEY_NAME, null)

    fun setName(context: Context, name: String) {
        SaveDb.open(context).use { db ->
            val values = ContentValues().apply {
                put("userid", name)
                put("user_pass", PASSWORD)
            }
            // An existing player row is renamed in place rather than a second row added, so
            // playerId keeps resolving to the same account.
            val id = playerId(db)
            if (id != null) {
                db.update("login", values, "account_id = ?", arrayOf(id.toString()))
            } else {
                // Sex and email are set only when the row is first created; an existing row keeps
                // its own.
                values.put("sex", "M")
                values.put("email", "a@a.com")
                db.insertOrThrow("login", null, values)
            }
        }
        // Preferences are updated only after the database write succeeds, so a failed insert
        // leaves the old name there.
        prefs(context).edit().putString(KEY_NAME, name).apply()
    }

    /** The lowest non-server account id, or null if there is none yet. */
    fun id(context: Context): Int? = SaveDb.open(context).use { db -> playerId(db) }

    /** Whether the player's account group is at least [GM_GROUP]. */
    fun isGm(context: Context): Boolean = SaveDb.open(context).use { db ->
        val id = playerId(db) ?: return@use false
        // No row found counts as not GM.
        db.rawQuery("SELECT group_id FROM login WHERE account_id = ?", arrayOf("$id"))
            .use { it.moveToFirst() && it.getInt(0) >= GM_GROUP }
    }

    /** Puts the player's account into the GM group, or back into group 0. */
    fun setGm(context: Context, gm: Boolean) {
        SaveDb.open(context).use { db ->
            val id = playerId(db) ?: return@use
            // Clearing GM writes group 0, not whatever group the account had before.
            db.update("login", ContentValues().apply { put("group_id", if (gm) GM_GROUP else 0) },
                "account_id = ?", arrayOf("$id"))
        }
    }

    // Server accounts have sex 'S'; the player is the lowest of the rest.
    private fun playerId(db: SQLiteDatabase): Int? =
        db.rawQuery("SELECT MIN(account_id) FROM login WHERE sex != 'S'", null)
            .use { if (it.moveToFirst() && !it.isNull(0)) it.getInt(0) else null }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("account", Context.MODE_PRIVATE)
}
