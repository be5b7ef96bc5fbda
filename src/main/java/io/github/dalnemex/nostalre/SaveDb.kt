package io.github.dalnemex.nostalre

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File

/** The save database that the servers share with the app. */
object SaveDb {
    fun open(context: Context): SQLiteDatabase = SQLiteDatabase.openDatabase(
        File(Paths(context).save, "ragnarok.db").path, null, SQLiteDatabase.OPEN_READWRITE,
    )
}
