/*
 * Shows one row per slot, a sprite preview and a details column, and keeps all three in step with
 * the selected slot. Row clicks and D-pad keys go through choose, which moves slot, drops any
 * pending delete confirmation and calls show to repaint every row, the hint labels and the
 * details. The A button either hands the chosen character to onPlay or asks onCreate for a new
 * one. X deletes only after a second press, on a background thread that reloads the list and
 * repaints on the UI thread.
 */
package io.github.dalnemex.nostalre

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.concurrent.thread

// The account's characters in the game's slots: the chosen one's look and numbers, and the way on
// to play, create, delete and the settings.
class CharactersScreen(
    private val context: Context,
    chosen: Int?,
    private val onCreate: (freeSlot: Int?) -> Unit,
    private val onPlay: (Character) -> Unit,
    private val onSettings: () -> Unit,
    private val onBack: () -> Unit,
) {
    /**
     * Read once when the screen is built and reloaded only after a delete finishes, so other
     * changes appear only when a new screen is built.
     */
    private var characters = load()
    /**
     * Starts on the requested slot, else the first listed character's slot, else slot 0; with no
     * characters at all that is a free slot.
     */
    private var slot = chosen ?: characters.firstOrNull()?.slot ?: 0
    // The slot whose deletion waits for its confirming second press.
    private var confirm: Int? = null
    /**
     * True while a delete request runs on its thread; it blocks another request until the result
     * is posted back.
     */
    private var deleting = false

    /**
     * Row i always describes slot i, whether or not a character is there, because the character
     * list holds only occupied slots.
     */
    private val rows = List(SLOTS) { index ->
        Ui.text(context, 14f).apply {
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            Ui.pad(this, context, 12f, 0f)
            setOnClickListener { choose(index) }
        }
    }
    private val preview = SpriteView(context, true)
    private val name = Ui.text(context, 17f, typeface = Ui.bold(context))
    private val job = Ui.text(context, 12f, Ui.DIM)
    private val levels = Ui.text(context, 13f)
    private val hp = Ui.text(context, 13f, Ui.HP)
    private val sp = Ui.text(context, 13f, Ui.SP)
    private val ap = Ui.text(context, 13f, Ui.AP)
    private val zeny = Ui.text(context, 13f)
    private val map = Ui.text(context, 13f)
    private val stats = Ui.text(context, 12f, Ui.DIM)
    private val traits = Ui.text(context, 12f, Ui.DIM)
    private val lastLogin = Ui.text(context, 11f, Ui.MUTED)
    private val help = Ui.text(context, 13f)
    /**
     * show rewrites this hint's label to Create or Play, depending on whether the chosen slot is
     * free.
     */
    private val primary = Ui.hint(context, listOf("A"), "Play", true) { primary() }
    private val delete = Ui.hint(context, listOf("X"), "Delete") { delete() }

    /**
     * Lays the list, preview and details out as three weighted columns (1 : 0.8 : 1) inside the
     * shared screen frame; each call builds new containers around the same widget fields, so a
     * screen's view is attached once.
     */
    fun view(): View {
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            rows.forEach { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(context, 30f)).apply {
                bottomMargin = Ui.dp(context, 3f)
            }) }
        }
        val details = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(name)
            addView(job)
            listOf(levels, hp, sp, ap, zeny, map, stats, traits, lastLogin).forEach {
                addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(context, 5f) })
            }
        }
        val body = LinearLayout(context).apply {
            addView(ScrollView(context).apply {
                isVerticalScrollBarEnabled = false
                addView(list)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            addView(preview, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.8f).apply { marginStart = Ui.dp(context, 16f) })
            addView(details, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { marginStart = Ui.dp(context, 16f) })
        }
        // Step 0 paints the first state without playing the preview's enter transition.
        show(0)
        return Ui.screen(
            context,
            Ui.breadcrumb(context, null, "CHARACTERS"),
            Ui.text(context, 12f, Ui.DIM).apply { text = Account.name(context).orEmpty() },
            body,
            help.apply { text = "Choose a character." },
            listOf(
                Ui.hint(context, listOf("✥"), "choose"),
                primary,
                delete,
                Ui.hint(context, listOf("Y"), "Settings") { onSettings() },
                Ui.hint(context, listOf("B"), "Back") { onBack() },
            ),
        )
    }

    /**
     * Every mapped key is consumed on both down and up, so the activity does not act on it too,
     * but the action runs only on the first down; held keys repeating do nothing. Unmapped keys, B
     * and Back among them, return false and reach the activity.
     */
    fun onKey(event: KeyEvent): Boolean {
        val action = when (event.keyCode) {
            // mod wraps the selection: up from slot 0 goes to 8, and down from 8 goes to 0.
            KeyEvent.KEYCODE_DPAD_UP -> { { choose((slot - 1).mod(SLOTS)) } }
            KeyEvent.KEYCODE_DPAD_DOWN -> { { choose((slot + 1).mod(SLOTS)) } }
            KeyEvent.KEYCODE_BUTTON_A -> { { primary() } }
            KeyEvent.KEYCODE_BUTTON_X -> { { delete() } }
            KeyEvent.KEYCODE_BUTTON_Y -> { { onSettings() } }
            else -> return false
        }
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) action()
        return true
    }

    /**
     * With no account id stored, the list is read for id 0.
     */
    private fun load(): List<Character> = Characters.list(context, Account.id(context) ?: 0)

    /**
     * Matches on the slot field rather than list position, since the list skips free slots.
     */
    private fun chosen(): Character? = characters.firstOrNull { it.slot == slot }

    /**
     * A move to the current slot is ignored, so it neither clears a pending confirmation nor
     * replays the preview. Only the numbers set the direction: a wrap from 8 down to 0 is a step
     * of -1.
     */
    private fun choose(value: Int) {
        if (value == slot) return
        val step = if (value > slot) 1 else -1
        slot = value
        confirm = null
        show(step)
    }

    /**
     * Repaints everything from characters and slot; any step other than 0 also plays the preview's
     * enter transition in that direction.
     */
    private fun show(step: Int) {
        rows.forEachIndexed { index, row ->
            val character = characters.firstOrNull { it.slot == index }
            row.text = character?.let { "${index + 1}   ${it.name} · ${it.jobName} ${it.baseLevel}" }
                ?: "${index + 1}   Free slot"
            row.setTextColor(if (character == null) Ui.MUTED else Ui.PARCHMENT)
            row.background = Ui.choice(context, index == slot)
        }
        val character = chosen()
        Ui.hintLabel(primary).text = if (character == null) "Create" else "Play"
        // After a move, choose has already cleared confirm, so this shows plain Delete.
        markDelete()
        delete.visibility = if (character == null) View.INVISIBLE else View.VISIBLE
        if (step != 0) preview.enter(step)
        // Clears the previous sprite first, so the last character's image is not left up while the
        // new one is drawn.
        preview.sprite = null
        preview.placeholder = if (character == null) "+" else null
        val fields = listOf(name, job, levels, hp, sp, ap, zeny, map, stats, traits, lastLogin)
        // A free slot blanks every detail line, then fills only name and job with the create
        // prompt.
        if (character == null) {
            fields.forEach { it.text = "" }
            name.text = "Free slot"
            job.text = "Create a character here."
            return
        }
        name.text = character.name
        job.text = character.jobName
        levels.text = "Base Lv ${character.baseLevel} · Job Lv ${character.jobLevel}"
        hp.text = "HP ${character.hp} / ${character.maxHp}"
        sp.text = "SP ${character.sp} / ${character.maxSp}"
        ap.text = "AP ${character.ap} / ${character.maxAp}"
        // Groups thousands with the default locale's separator, e.g. 1234567 becomes 1,234,567 in
        // an English locale.
        zeny.text = "${"%,d".format(character.zeny)} zeny"
        map.text = character.map
        stats.text = pairs(character.stats)
        traits.text = pairs(character.traits)
        lastLogin.text = "Last login: ${character.lastLogin ?: "never"}"
        CharacterSprite.async({
            CharacterSprite.draw(character.job, character.sex, character.hair, character.hairColor)
        }) { bitmap ->
            if (chosen() !== character) return@async
            preview.sprite = bitmap
            if (bitmap == null) preview.placeholder = "?"
        }
    }

    private fun markDelete() {
        // The warning shows only while confirm equals the current slot.
        Ui.hintLabel(delete).text = if (confirm == slot) "Press again to delete" else "Delete"
    }

    private fun pairs(values: List<Pair<String, Int>>) = values.joinToString("   ") { "${it.first} ${it.second}" }

    private fun primary() {
        val character = chosen()
        if (character != null) {
            onPlay(character)
        } else {
            // Passes the lowest free slot number rather than the selected one: with slot 0 taken
            // and slot 4 selected, onCreate gets 1. If every slot from 0 to 8 is taken, it gets
            // null.
            onCreate((0 until SLOTS).firstOrNull { free -> characters.none { it.slot == free } })
        }
    }

    /**
     * The first press on a slot only arms confirm and relabels the hint; the second sends the
     * request. Free slots and presses during a running delete are ignored. With no stored account
     * name, the second press returns and confirm stays armed.
     */
    private fun delete() {
        val character = chosen() ?: return
        if (deleting) return
        if (confirm != slot) {
            confirm = slot
            markDelete()
            return
        }
        val account = Account.name(context) ?: return
        deleting = true
        confirm = null
        message("Deleting ${character.name}…", Ui.PARCHMENT)
        // The port wait and the delete both run inside runCatching, so any exception, a refusal
        // included, becomes a failure whose message is shown in help.
        thread(name = "delete") {
            val result = runCatching {
                ServerService.waitPorts(6900, 6121)
                CharServer.delete(account, character.id)
            }
            // State and views change only after posting back to the UI thread. The list is
            // reloaded and repainted on success and on failure, and show(0) also resets the delete
            // hint.
            help.post {
                deleting = false
                characters = load()
                show(0)
                result.onSuccess { message("${character.name} was deleted.", Ui.PARCHMENT) }
                    .onFailure { message(it.message ?: it.toString(), Ui.ERROR) }
            }
        }
    }

    private fun message(text: String, color: Int) {
        help.text = text
        help.setTextColor(color)
    }

    companion object {
        /** The game's character slots. */
        const val SLOTS = 9
    }
}
