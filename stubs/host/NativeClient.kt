/*
 * Stand-in for the native game client that GameActivity (a NativeActivity) loads: the client, an
 * engine and renderer, is not part of this code. Under Robolectric this shadow lets GameActivity
 * start without its native library (the activity's own onCreate runs, NativeActivity's loading
 * does not), and plays the client's part on the Java side: it takes the login, opens the chat
 * panel, passes the chat history and polls the panel's results, as the client does.
 */
package io.github.dalnemex.nostalre.stubs

import android.app.Activity
import android.app.NativeActivity
import android.os.Bundle
import io.github.dalnemex.nostalre.GameActivity
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(NativeActivity::class)
class NativeClient : ShadowActivity() {
    @RealObject
    private lateinit var native: NativeActivity

    @ForType(Activity::class)
    private interface Plain {
        @Direct
        fun onCreate(savedInstanceState: Bundle?)
    }

    @Implementation
    protected fun onCreate(savedInstanceState: Bundle?) {
        reflector(Plain::class.java, native).onCreate(savedInstanceState)
    }

    private val game get() = native as GameActivity

    /** What the client does once started: takes the login the launcher handed on. */
    fun login(): String? = game.takeLogin()

    /** Opens the chat panel with the draft the client holds, limited to its message size. */
    fun chat(draft: String, maxBytes: Int = 70) = game.openChatDraft(draft, maxBytes)

    fun history(lines: List<String>) = game.updateChatHistory(lines.joinToString("\n"))

    /** Every result the chat panel has queued since the last poll. */
    fun results(): List<String> = generateSequence { game.takeChatDraftResult() }.toList()
}
