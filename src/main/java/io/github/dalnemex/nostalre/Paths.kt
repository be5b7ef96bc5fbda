package io.github.dalnemex.nostalre

import android.content.Context
import java.io.File

/** Where the servers live: their executables, their unpacked bundle, the save database and logs. */
class Paths(context: Context) {
    /** The app's native library dir, which holds the server executables (lib*.so). */
    val bin = File(context.applicationInfo.nativeLibraryDir)
    val server = File(context.filesDir, "server")
    val save = File(context.filesDir, "save")
    val logs = File(context.filesDir, "logs")
}
