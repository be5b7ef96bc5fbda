/*
 * Builds a two-column settings view whose rows edit local copies of the server rates, world
 * settings and disabled helpers, each compared with the snapshot loaded at construction to decide
 * whether anything changed. Every step and toggle row adds a closure to refreshers; after a value
 * changes, refresh() runs them all and then update(), redrawing values, arrow dimming, pill
 * backgrounds, the helper count and the Back label. view() must run before focusFirst() has any
 * effect, because it creates the rows and picks the first focus target. close() writes the three
 * groups only when they differ and reports that to onClose, while GM commands save at once on a
 * worker thread and the English actions save pending settings before calling onEnglish.
 */
package io.github.dalnemex.nostalre

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread

/**
 * Settings screen on the characters screen: server rates, world, town helpers,
 * GM commands and the English text. Rates, world and helpers are saved on the
 * way out when something changed; onClose is told whether anything did.
 */
class SettingsScreen(
    private val context: Context,
    isGm: Boolean,
    private val onEnglish: (Boolean) -> Unit,
    private val onClose: (changed: Boolean) -> Unit,
) {
    /**
     * Snapshots taken once at construction; changed compares the live values against these, so
     * moving a value away and back again counts as unchanged.
     */
    private val ratesBefore = ServerConf.rates(context)
    /**
     * Each step replaces rates with a copy, leaving ratesBefore as it was.
     */
    private var rates: ServerConf.Rates = ratesBefore
    private val worldBefore = ServerConf.world(context)
    private var world: ServerConf.World = worldBefore
    private val offBefore = ServerConf.helpersOff(context)
    /**
     * A separate mutable set, so helper toggles never alter offBefore; set equality ignores order.
     */
    private val off = offBefore.toMutableSet()
    /**
     * gm is not part of changed, so flipping it never relabels Back and is not written by save().
     */
    private var gm = isGm
    private val help = Ui.fit(Ui.text(context, 13f), 10, 13)
    private val helpersOn = Ui.text(context, 11f, Ui.DIM)
    /**
     * Set by the first stepRow built, which is the Base EXP down arrow; null until view() runs.
     */
    private var first: View? = null
    /**
     * Pressing Back goes through close(), so leaving this way also saves.
     */
    private val back = Ui.hint(context, listOf("B"), "Back") { close() }.also { it.isFocusable = true }
    private val backLabel = Ui.hintLabel(back)
    private val account = Ui.text(context, 12f, Ui.DIM).apply { text = Account.name(context).orEmpty() }
    private val refreshers = mutableListOf<() -> Unit>()

    /**
     * Recomputed on every read, so update() and close() always see the current edits.
     */
    private val changed get() = rates != ratesBefore || world != worldBefore || off != offBefore

    fun view(): View {
        val left = column()
        left.addView(section("SERVER RATES"))
        left.addView(rateRow("Base EXP", "Base experience from monsters (MVPs too), times the official rate.",
            { rates.baseExp }) { rates = rates.copy(baseExp = it) })
        left.addView(rateRow("Job EXP", "Job experience from monsters, times the official rate.",
            { rates.jobExp }) { rates = rates.copy(jobExp = it) })
        left.addView(rateRow("Item drops",
            "How often monsters drop items (all but cards). Each drop tops out at 100%.",
            { rates.drop }) { rates = rates.copy(drop = it) })
        left.addView(rateRow("Card drops",
            "How often monsters drop their cards.",
            { rates.card }) { rates = rates.copy(card = it) })

        left.addView(section("WORLD").spaced())
        left.addView(toggleRow("AI players",
            "Other adventurers who hunt, chat and sell around you. Only on the map you are on.",
            { world.ai }) { world = world.copy(ai = it) })
        // The usual value is the default World() field, so a value is drawn in the accent colour
        // whenever it differs from that default.
        left.addView(stepRow("Max AI players",
            "The most AI players at once, in the whole world. Fewer is lighter on the phone.",
            ServerConf.World.MAX_STEPS, ServerConf.World().maxShells,
            { it.toString() }, { world.maxShells }) { world = world.copy(maxShells = it) })
        left.addView(stepRow("How busy", "How many AI players a map gets, against its usual crowd.",
            ServerConf.World.DENSITY_STEPS, ServerConf.World().density,
            { "$it%" }, { world.density }) { world = world.copy(density = it) })
        left.addView(stepRow("Monsters", "How many monsters each map has, against the official count.",
            ServerConf.World.MONSTER_STEPS, ServerConf.World().monsters,
            { "$it%" }, { world.monsters }) { world = world.copy(monsters = it) })
        left.addView(stepRow("Respawn speed",
            "How fast killed monsters come back, times the official speed. Not MVPs or plants.",
            ServerConf.World.RESPAWN_STEPS, ServerConf.World().respawn,
            { "${it}x" }, { world.respawn }) { world = world.copy(respawn = it) })

        left.addView(section("ACCOUNT").spaced())
        left.addView(toggleRow("GM commands",
            "@ commands in chat, like @warp and @item. Saved now; from your next game.",
            { gm }) { setGm(it) })

        left.addView(section("ENGLISH TEXT").spaced())
        left.addView(englishRow())

        val right = column()
        right.addView(section("TOWN HELPERS", helpersOn))
        // One toggle per Helper entry; a helper is on when it is absent from off, so switching it
        // on removes it and switching it off adds it.
        for (helper in ServerConf.Helper.entries) {
            right.addView(toggleRow(helper.label, helperHelp(helper),
                { helper !in off }) { on -> if (on) off.remove(helper) else off.add(helper) })
        }
        right.addView(Ui.text(right.context, 12f, Ui.DIM).apply {
            text = "Rates, world and helpers take effect when you leave this screen: " +
                "the server restarts with them."
            setPadding(0, Ui.dp(context, 8f), 0, 0)
        })

        val body = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            addView(LinearLayout(context).apply {
                // Both columns have weight 1 and zero width, so they split the row evenly, with
                // the right one offset by its start margin.
                addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = Ui.dp(context, 36f)
                })
            })
        }
        // Runs every refresher once so values, pills and labels match the loaded state before the
        // screen is shown.
        refresh()
        help.text = DEFAULT_HELP
        return Ui.screen(
            context, Ui.breadcrumb(context, "CHARACTERS ›", "SETTINGS"), account, body, help,
            listOf(
                Ui.hint(context, listOf("✥"), "choose"),
                Ui.hint(context, listOf("A"), "set"),
                back,
            ),
        )
    }

    fun focusFirst() {
        first?.requestFocus()
    }

    fun close() {
        // save() leaves rates, world and off untouched, so changed still reports the edits when
        // onClose reads it right after.
        save()
        onClose(changed)
    }

    private fun save() {
        // When anything differs, all three groups are written, even if only one of them changed.
        if (!changed) return
        ServerConf.saveRates(context, rates)
        ServerConf.saveWorld(context, world)
        ServerConf.saveHelpersOff(context, off)
    }

    // Install when the English text is missing, Update when the installed text
    // is not the expected revision, Remove whenever it is installed.
    private fun englishRow(): View {
        val status = EnglishText.status(EnglishText.Dirs(context))
        val about = "Item, skill and game text in English: downloads ROenglishRE (about 100 MB) " +
            "and converts it. ${EnglishText.CREDIT}, ${EnglishText.LINK}"
        val label = when (status) {
            is EnglishText.Status.Installed -> "Installed (ROenglishRE ${status.sha.take(7)})"
            else -> "Not installed"
        }
        // The Boolean in each pair marks removal; it picks the two-tap confirmation and is what
        // onEnglish receives.
        val actions = when {
            status !is EnglishText.Status.Installed -> listOf("Install" to false)
            status.sha != English.SHA -> listOf("Update" to false, "Remove" to true)
            else -> listOf("Remove" to true)
        }
        return column().also { layout ->
            layout.addView(row(label).also { row ->
                for ((action, remove) in actions) {
                    val view = Ui.text(row.context, 14f).apply {
                        text = action
                        gravity = Gravity.CENTER
                        isFocusable = true
                        isClickable = true
                        background = Ui.choice(context, false)
                        Ui.pad(this, context, 12f, 0f)
                        onFocus(this, about)
                        setOnClickListener {
                            // Removal needs a second tap.
                            if (remove && text != CONFIRM_REMOVE) {
                                text = CONFIRM_REMOVE
                                return@setOnClickListener
                            }
                            // Pending rates, world and helper edits are written before onEnglish
                            // runs.
                            save()
                            onEnglish(remove)
                        }
                    }
                    row.addView(view, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(context, 34f),
                    ).apply { marginStart = Ui.dp(context, 4f) })
                }
            })
            layout.addView(credit(layout.context))
        }
    }

    private fun update() {
        // For example, with five helpers and two in off this reads "3 of 5 on".
        helpersOn.text = "${ServerConf.Helper.entries.size - off.size} of ${ServerConf.Helper.entries.size} on"
        backLabel.text = if (changed) "Save and restart server" else "Back"
    }

    /**
     * Flips GM commands and saves them on a background thread. If saving fails,
     * the toggle goes back and the help line says so.
     */
    private fun setGm(on: Boolean) {
        gm = on
        // Saving runs off the main thread; on failure help.post brings the revert and message back
        // to the UI thread, where refresh() redraws the toggle as it was.
        thread(name = "gm") {
            runCatching { Account.setGm(context, on) }.onFailure {
                help.post {
                    gm = !on
                    refresh()
                    help.text = "GM commands were not saved: the save database is busy. Try again."
                }
            }
        }
    }

    private fun refresh() {
        refreshers.forEach { it() }
        update()
    }

    /**
     * Rates use their own step list with 1 as the usual value, shown as "2x" for 2.
     */
    private fun rateRow(label: String, about: String, get: () -> Int, set: (Int) -> Unit) =
        stepRow(label, about, ServerConf.Rates.STEPS, 1, { "${it}x" }, get, set)

    /**
     * A row that steps through a fixed list of values, coloured one way when the
     * value is the usual one and another way otherwise.
     */
    private fun stepRow(
        label: String,
        about: String,
        steps: List<Int>,
        usual: Int,
        show: (Int) -> String,
        get: () -> Int,
        set: (Int) -> Unit,
    ): View {
        val value = Ui.text(context, 17f, typeface = Ui.bold(context)).apply { gravity = Gravity.CENTER }
        val down = arrow("‹", about) { stepBy(steps, get, set, -1) }
        // Only the first step row claims this, so focusFirst() lands on its down arrow.
        if (first == null) first = down
        val up = arrow("›", about) { stepBy(steps, get, set, 1) }
        // The refresher calls get() each time, so it shows whatever the last set stored.
        refreshers += {
            val now = get()
            value.text = show(now)
            value.setTextColor(if (now == usual) Ui.PARCHMENT else Ui.ACCENT)
            // Dim the arrow at either end of the list.
            down.alpha = if (now == steps.first()) 0.35f else 1f
            up.alpha = if (now == steps.last()) 0.35f else 1f
        }
        return row(label).also { layout ->
            layout.addView(down, square())
            layout.addView(value, LinearLayout.LayoutParams(Ui.dp(context, 64f), ViewGroup.LayoutParams.WRAP_CONTENT))
            layout.addView(up, square())
        }
    }

    /**
     * Moves to the neighbouring value in the list; a value that is not in the
     * list counts as the first one.
     */
    private fun stepBy(steps: List<Int>, get: () -> Int, set: (Int) -> Unit, by: Int) {
        // A value missing from the list gives indexOf −1, raised to index 0. For example, steps
        // [1, 2, 5] with current value 3: index 0, then +1 gives index 1, value 2.
        var i = steps.indexOf(get()).coerceAtLeast(0)
        // Stepping past either end is clamped, so pressing up at 5 leaves 5 and only refreshes.
        i = (i + by).coerceIn(steps.indices)
        set(steps[i])
        refresh()
    }

    private fun toggleRow(label: String, about: String, get: () -> Boolean, set: (Boolean) -> Unit): View {
        // Two pills, On and Off; the refresher marks the one whose value equals get() as chosen.
        val pills = listOf(true to "On", false to "Off").map { (on, text) ->
            Ui.text(context, 14f).apply {
                this.text = text
                gravity = Gravity.CENTER
                isFocusable = true
                isClickable = true
                Ui.pad(this, context, 16f, 0f)
                onFocus(this, about)
                setOnClickListener {
                    // Tapping the pill that is already chosen neither sets nor refreshes.
                    if (get() != on) {
                        set(on)
                        refresh()
                    }
                }
            }.also { refreshers += { it.background = Ui.choice(context, on == get()) } }
        }
        return row(label).also { layout ->
            for (pill in pills) {
                layout.addView(pill, LinearLayout.LayoutParams(
                    Ui.dp(context, 64f), Ui.dp(context, 34f),
                ).apply { marginStart = Ui.dp(context, 4f) })
            }
        }
    }

    /**
     * The label takes all spare width, so controls added later sit at the right edge of the row.
     */
    private fun row(label: String) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = Ui.dp(context, 44f)
        addView(Ui.text(context, 15f).apply { text = label },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun arrow(label: String, about: String, onClick: () -> Unit) = Ui.text(context, 20f, Ui.ACCENT).apply {
        text = label
        gravity = Gravity.CENTER
        isFocusable = true
        isClickable = true
        background = Ui.focusable(context, 0x14FFFFFF, 18f)
        onFocus(this, about)
        setOnClickListener { onClick() }
    }

    private fun onFocus(view: TextView, about: String) {
        // Replaces any earlier focus listener on the view; gaining focus puts the row's about text
        // in the help line.
        view.setOnFocusChangeListener { _, focused -> if (focused) help.text = about }
    }

    private fun square() = LinearLayout.LayoutParams(Ui.dp(context, 36f), Ui.dp(context, 36f))

    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    private fun section(label: String, extra: View? = null) = Ui.section(context, label, extra).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = Ui.dp(context, 2f) }
    }

    /**
     * The cast relies on section() having already set LinearLayout.LayoutParams, so spaced() works
     * on views built by section().
     */
    private fun View.spaced() = apply {
        (layoutParams as LinearLayout.LayoutParams).topMargin = Ui.dp(context, 10f)
    }

    /**
     * The when covers every Helper entry with no else branch, so a new entry needs its own text
     * here before this compiles.
     */
    private fun helperHelp(helper: ServerConf.Helper) = when (helper) {
        ServerConf.Helper.JOB_MASTER -> "Job Master, in Prontera: changes your job once you reach the levels, no quest."
        ServerConf.Helper.WARPER -> "Warper, in every town: takes you to towns, fields and dungeons."
        ServerConf.Helper.HEALER -> "Healer, in every town: fills HP and SP for free."
        ServerConf.Helper.STYLIST -> "Stylist, in Prontera: hair style, hair colour and clothes colour."
        ServerConf.Helper.RESET -> "Reset Girl, in Prontera: gives back your stat or skill points, 5,000 zeny each."
    }

    companion object {
        // Removal takes two presses.
        private const val CONFIRM_REMOVE = "Tap again to remove"
        private const val DEFAULT_HELP =
            "Pick how the game's server plays. Your characters keep everything when it restarts."

        /** Credit line for the translation; tapping it opens the project page. */
        fun credit(context: Context) = Ui.text(context, 11f, Ui.DIM).apply {
            // Shows the link without its scheme, while a tap opens the full LINK.
            text = "${EnglishText.CREDIT} · ${EnglishText.LINK.removePrefix("https://")}"
            isClickable = true
            setOnClickListener {
                // Any failure to start the viewer, such as no app to handle the link, is caught
                // and the tap does nothing.
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(EnglishText.LINK))) }
            }
        }
    }
}
