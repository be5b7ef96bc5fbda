/*
 * Builds and runs a character-creation screen. Race, sex, hair style, hair colour, page and facing
 * live in mutable fields, and each setter redraws only the views that depend on what it changed.
 * Sprites are drawn through CharacterSprite.async. Each callback compares a snapshot of the
 * choices taken before the call with the current ones and drops results that arrived after the
 * player moved on. view() lays out the tiles and swatches and makes the first full draw through
 * update(). submit() sends the name and look to CharServer on a worker thread and posts the
 * outcome back to the view thread.
 */
package io.github.dalnemex.nostalre

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread

// Character creation: one screen for race, body, hair and name, with a live preview of the look.
class Creator(
    private val context: Context,
    private val freeSlot: Int?,
    private val slots: Int,
    private val hairLimits: ServerConf.Hair,
    private val startPlaces: Pair<String, String>,
    private val onCreated: (slot: Int) -> Unit,
    private val onCancel: () -> Unit,
) {

    /**
     * Race flag: false is human. It picks the style range, the labels, and the job passed to
     * drawing and creation (SUMMONER or 0).
     */
    private var doram = false
    /**
     * 1 is male and 0 is female, matching the keys of sexChoices.
     */
    private var sex = 1
    /**
     * Selected style number; setRace and setSex pull it back into the current styles range.
     */
    private var hair = 1
    /**
     * Starts at the lowest allowed colour; colour numbers also serve as offsets into the list that
     * drawColors receives.
     */
    private var hairColor = hairLimits.colors.first
    // Facing of the preview sprite, 0 to 7.
    private var direction = 0
    /**
     * Zero-based page of the style grid, kept below pages by setPage.
     */
    private var page = 0

    private val preview = SpriteView(context, true)
    /**
     * Keyed by the value each pill sets, so update can mark the pill whose key equals the current
     * state.
     */
    private val raceChoices: Map<Boolean, TextView>
    private val sexChoices: Map<Int, TextView>
    private val raceNote: TextView
    private val pageLabel: TextView
    private val styleGrid: LinearLayout
    private val styleTiles: List<ImageView>
    private val colorRow: LinearLayout
    /**
     * Keyed by colour number; drawColors paints each swatch once its colour is known.
     */
    private val swatches: Map<Int, View>
    private val name: EditText
    private val nameCount: TextView
    private val startJob: TextView
    private val startPlace: TextView
    private val path: TextView
    private val error: TextView
    private val create: LinearLayout
    private val createLabel: TextView

    /**
     * Read afresh from sex and race each time, so it follows the setters with no caching.
     */
    private val styles: IntRange get() = hairLimits.styles(sex, doram)
    private val pages: Int
        get() {
            val total = styles.count()
            // Rounds up: 45 styles give (45 + 19) / 20 = 3 pages.
            return (total + PER_PAGE - 1) / PER_PAGE
        }

    init {
        raceChoices = mapOf(
            false to choice("Human") { setRace(false) },
            true to choice("Doram") { setRace(true) },
        )
        sexChoices = mapOf(
            1 to choice("Male") { setSex(1) },
            0 to choice("Female") { setSex(0) },
        )
        raceNote = Ui.text(context, 12f, Ui.DIM)
        pageLabel = Ui.text(context, 11f, Ui.DIM)

        styleGrid = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Twenty tiles are reused on every page; slot is the position on the page, not the style
        // number.
        styleTiles = List(PER_PAGE) { slot ->
            ImageView(context).apply {
                isFocusable = true
                isClickable = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                Ui.pad(this, context, 3f, 3f)
                // Blank slots past the last style give null from styleAt, so a click there does
                // nothing.
                setOnClickListener { styleAt(slot)?.let(::setHair) }
            }
        }

        colorRow = LinearLayout(context)
        // One swatch per allowed colour, in the range's order.
        swatches = hairLimits.colors.associateWith { color ->
            View(context).apply {
                isFocusable = true
                isClickable = true
                contentDescription = "Hair colour $color"
                setOnClickListener { setHairColor(color) }
            }
        }

        name = EditText(context).apply {
            hint = "Name"
            textSize = 18f
            typeface = Ui.regular(context)
            setTextColor(Ui.PARCHMENT)
            setHintTextColor(Ui.MUTED)
            backgroundTintList = ColorStateList.valueOf(Ui.ACCENT)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // No extract UI keeps the field itself on screen while typing; Done is handled below.
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
            // Caps input at NAME_LENGTH characters, so the counter can never pass its limit.
            filters = arrayOf(InputFilter.LengthFilter(NAME_LENGTH))
        }
        // Counts the letters typed against the limit.
        nameCount = Ui.text(context, 11f, Ui.DIM).apply { text = "0 / $NAME_LENGTH" }

        startJob = Ui.text(context, 17f, typeface = Ui.bold(context))
        startPlace = Ui.text(context, 12f, Ui.DIM)
        path = Ui.text(context, 12f, Ui.DIM)
        error = Ui.text(context, 13f, Ui.ERROR).apply { visibility = View.GONE }

        // Kept as a field so submit can disable it and change its label while a request runs.
        create = Ui.hint(context, listOf("≡"), "Create", true) { submit() }
            .apply { isFocusable = true }
        createLabel = Ui.hintLabel(create)
    }

    /**
     * Lays out three columns: scrolled options on the left, the turning preview in the middle, and
     * the starting job, path, error and buttons on the right; then wraps them in the shared screen
     * frame.
     */
    fun view(): View {
        val left = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(section("RACE"))
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                raceChoices.values.forEach { addView(it, pill()) }
                addView(raceNote, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = Ui.dp(context, 8f)
                })
            }, gap(6f))

            addView(section("BODY"))
            addView(LinearLayout(context).apply {
                sexChoices.values.forEach { addView(it, pill()) }
            }, gap(6f))

            // The page label sits on the heading's row.
            addView(section("HAIR STYLE", pageLabel))
            addView(styleGrid, gap(6f))

            addView(section("HAIR COLOUR"))
            addView(colorRow, gap(6f))

            addView(section("NAME"))
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(nameCount, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = Ui.dp(context, 8f)
                })
            })
        }

        // The style tiles go in rows of PER_ROW.
        styleTiles.chunked(PER_ROW).forEach { row ->
            styleGrid.addView(LinearLayout(context).apply {
                row.forEach { tile ->
                    addView(tile, LinearLayout.LayoutParams(0, Ui.dp(context, 36f), 1f).apply {
                        marginEnd = Ui.dp(context, 4f)
                    })
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = Ui.dp(context, 4f)
            })
        }
        swatches.values.forEach { swatch ->
            colorRow.addView(swatch, LinearLayout.LayoutParams(Ui.dp(context, 28f), Ui.dp(context, 28f)).apply {
                marginEnd = Ui.dp(context, 8f)
            })
        }
        name.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Reads the length after the filter, so it stays within 0 to NAME_LENGTH.
                nameCount.text = "${s?.length ?: 0} / $NAME_LENGTH"
            }
        })
        // Done on the keyboard moves on to the Create button.
        name.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) create.requestFocus()
            // Returning false leaves the action unconsumed, so default handling still runs.
            false
        }

        val stage = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(preview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER
                // The left arrow turns by +1, the same as the L2 key in onKey.
                addView(glyphAction("L2", "‹") { turn(1) })
                addView(Ui.text(context, 11f, Ui.DIM).apply {
                    text = "turn"
                    Ui.pad(this, context, 8f, 0f)
                })
                addView(glyphAction("R2", "›") { turn(-1) })
            })
        }

        // Swiping turns the sprite the way the buttons do: past a step's worth of drag, a step at
        // a time.
        var dragged = 0f
        // dragged holds the x where the last step was taken. If 40dp is 120px, dragging 250px
        // right gives two turn(-1) calls and moves dragged 240px, so the leftover 10px counts
        // toward the next step.
        preview.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> dragged = event.x
                MotionEvent.ACTION_MOVE -> {
                    val step = Ui.dp(context, 40f)
                    while (event.x - dragged > step) {
                        turn(-1)
                        dragged += step
                    }
                    while (dragged - event.x > step) {
                        turn(1)
                        dragged -= step
                    }
                }
                // Returning true below consumes ACTION_DOWN, so the rest of the gesture keeps
                // coming here; performClick on release keeps click semantics for accessibility.
                MotionEvent.ACTION_UP -> view.performClick()
            }
            true
        }

        val right = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(section("STARTS AS"))
            addView(startJob)
            addView(startPlace, gap(12f))
            addView(section("PATH"))
            addView(path)
            // The weighted empty view takes the spare height, pushing the error and buttons to the
            // bottom of the column.
            addView(
                View(context),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
            )
            addView(error, gap(8f))
            addView(LinearLayout(context).apply {
                addView(create)
                addView(
                    Ui.hint(context, listOf("B"), "Cancel") { onCancel() }
                        .apply { isFocusable = true },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = Ui.dp(context, 8f) },
                )
            })
        }

        val body = LinearLayout(context).apply {
            addView(
                ScrollView(context).apply {
                    isVerticalScrollBarEnabled = false
                    addView(left)
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.35f),
            )
            addView(stage, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.8f).apply {
                marginStart = Ui.dp(context, 16f)
            })
            addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.85f).apply {
                marginStart = Ui.dp(context, 16f)
            })
        }

        name.setFocusedByDefault(true)
        // Without a slot, Create stays clickable, and submit then reports why nothing can be made.
        if (freeSlot == null) {
            createLabel.text = "No free slot"
            createLabel.setTextColor(Ui.MUTED)
        }
        // First full draw; the setters only run later, on input.
        update()

        return Ui.screen(
            context,
            Ui.breadcrumb(context, "CHARACTERS ›", "NEW CHARACTER"),
            Ui.text(context, 12f, Ui.DIM).apply {
                // Slots are zero-based internally and shown from 1.
                text = freeSlot?.let { "Slot ${it + 1} of $slots" } ?: "No free slot"
            },
            body,
            Ui.text(context, 13f).apply { text = "Pick a look; the preview shows all but the name." },
            listOf(
                Ui.hint(context, listOf("✥"), "choose"),
                Ui.hint(context, listOf("L1", "R1"), "style page"),
            ),
        )
    }

    /**
     * Consumes both down and up for the mapped keys but acts only on the first down, so a held
     * button neither repeats nor fires twice. Other keys return false for the caller to handle.
     */
    fun onKey(event: KeyEvent): Boolean {
        val action = when (event.keyCode) {
            KeyEvent.KEYCODE_BUTTON_L1 -> { { setPage(page - 1) } }
            KeyEvent.KEYCODE_BUTTON_R1 -> { { setPage(page + 1) } }
            KeyEvent.KEYCODE_BUTTON_L2 -> { { turn(1) } }
            KeyEvent.KEYCODE_BUTTON_R2 -> { { turn(-1) } }
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BUTTON_START -> { { submit() } }
            else -> return false
        }
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) action()
        return true
    }

    /**
     * A new race has a different style range, so the style resets to its first entry and page 0;
     * the full update also refreshes the race-dependent labels.
     */
    private fun setRace(value: Boolean) {
        doram = value
        hair = styles.first
        page = 0
        update()
    }

    private fun setSex(value: Int) {
        sex = value
        hair = hair.coerceIn(styles)
        // Jumps to the page holding the kept style: with styles 1..30 and hair 27, (27 - 1) / 20 =
        // 1, the second page.
        page = (hair - styles.first) / PER_PAGE
        update()
    }

    /**
     * Tile images don't depend on which style is picked, so only their marks change. Swatches are
     * redrawn because their colours are fetched for the current style.
     */
    private fun setHair(value: Int) {
        hair = value
        drawStyleMarks()
        drawColors()
        drawPreview()
    }

    /**
     * Every tile is drawn in the current colour, so all tiles are redrawn, as are the swatch
     * strokes.
     */
    private fun setHairColor(value: Int) {
        hairColor = value
        drawStyles()
        drawColors()
        drawPreview()
    }

    private fun setPage(value: Int) {
        // Wraps both ways. With 3 pages, L1 on page 0 gives (3 - 1) % 3 = 2, and R1 on page 2
        // gives (3 + 3) % 3 = 0.
        page = (pages + value) % pages
        // The page changes only which styles the tiles show, not the selection or the preview.
        drawStyles()
    }

    private fun turn(step: Int) {
        // mod keeps the result non-negative: turning -1 from 0 gives DIRECTIONS - 1.
        direction = (direction + step).mod(CharacterSprite.DIRECTIONS)
        drawPreview()
    }

    /**
     * Full refresh after a race or sex change: pill highlights, race texts, tiles, swatches and
     * preview.
     */
    private fun update() {
        raceChoices.forEach { (value, view) -> view.background = Ui.choice(context, value == doram) }
        sexChoices.forEach { (value, view) -> view.background = Ui.choice(context, value == sex) }
        raceNote.text = if (doram) "The Summoner line" else "Every class but the Summoner's"
        startJob.text = Characters.jobName(if (doram) SUMMONER else 0)
        startPlace.text = if (doram) startPlaces.second else startPlaces.first
        path.text = if (doram) {
            "Summoner, then Spirit Handler"
        } else {
            "Novice, then a first job and on to the fourth, or an expanded class"
        }
        drawStyles()
        drawColors()
        drawPreview()
    }

    private fun styleAt(slot: Int): Int? {
        // With styles 1..45 on page 2, slot 4 gives 1 + 40 + 4 = 45, which is in range; slot 5
        // gives 46 and null.
        val number = styles.first + page * PER_PAGE + slot
        return number.takeIf { it in styles }
    }

    private fun drawStyles() {
        pageLabel.text = if (pages > 1) "page ${page + 1} / $pages" else "${styles.count()} styles"
        // Snapshot taken before the async call and compared with the live fields when the bitmap
        // comes back.
        val draw = Triple(sex, hairColor, doram)
        styleTiles.forEachIndexed { index, tile ->
            val number = styleAt(index)
            tile.visibility = if (number == null) View.INVISIBLE else View.VISIBLE
            // Clears the old image so a tile never shows a previous page's style while its new
            // bitmap loads.
            tile.setImageDrawable(null)
            tile.contentDescription = "Hair style $number"
            number ?: return@forEachIndexed
            CharacterSprite.async({
                CharacterSprite.hair(draw.first, number, draw.second, draw.third)
            }) { bitmap ->
                if (draw == Triple(sex, hairColor, doram) && styleAt(index) == number && bitmap != null) {
                    // Nearest-neighbour, so the pixel art stays crisp.
                    tile.setImageBitmap(bitmap)
                    tile.drawable.setFilterBitmap(false)
                }
            }
        }
        drawStyleMarks()
    }

    private fun drawStyleMarks() {
        styleTiles.forEachIndexed { index, tile ->
            val number = styleAt(index)
            // Marks the tile whose style equals hair; blank tiles never match.
            tile.background = Ui.focusable(context, 0x0dd2eafc, 4f, number == hair)
        }
    }

    /**
     * Asks for the swatch colours as they look on the current sex, style and race, so the swatches
     * match the preview.
     */
    private fun drawColors() {
        val draw = Triple(sex, hair, doram)
        CharacterSprite.async({
            CharacterSprite.hairColors(draw.first, draw.second, draw.third, hairLimits.colors)
        }) { colors ->
            if (draw != Triple(sex, hair, doram) || colors == null) return@async
            swatches.forEach { (color, view) ->
                val index = color - hairLimits.colors.first
                view.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(colors[index])
                    // Unselected swatches get a transparent stroke of the same width, so selecting
                    // one doesn't change its size.
                    setStroke(Ui.dp(context, 2f), if (color == hairColor) Ui.ACCENT else 0)
                }
                view.foreground = Ui.focusable(context, 0, 14f)
            }
        }
    }

    private fun drawPreview() {
        // Direction is part of the snapshot, so frames for facings already turned past are dropped
        // while spinning.
        val draw = listOf(sex, hair, hairColor, direction, if (doram) 1 else 0)
        CharacterSprite.async(
            { CharacterSprite.draw(if (doram) SUMMONER else 0, sex, hair, hairColor, direction) },
        ) { bitmap ->
            if (draw == listOf(sex, hair, hairColor, direction, if (doram) 1 else 0)) {
                preview.sprite = bitmap
            }
        }
    }

    /**
     * Checks run in order: no account ends silently, then empty name, then no slot, then a request
     * already running.
     */
    private fun submit() {
        val entered = name.text.toString().trim()
        val account = Account.name(context) ?: return
        if (entered.isEmpty()) {
            showError("Give your character a name.")
            return
        }
        val slot = freeSlot ?: run {
            showError("There is no free character slot. Delete a character first.")
            return
        }
        // Create stays disabled from the start of a request until it fails, which blocks a second
        // submission.
        if (!create.isEnabled) return
        error.visibility = View.GONE
        create.isEnabled = false
        createLabel.text = "Creating…"

        // Captured on the view thread, so changes made while the request runs don't alter what is
        // sent.
        val look = listOf(hair, hairColor, sex, if (doram) SUMMONER else 0)
        thread(name = "create") {
            // runCatching gathers any exception from the port wait or the create call into the
            // result.
            val result = runCatching {
                ServerService.waitPorts(6900, 6121)
                CharServer.create(account, entered, slot, look[0], look[1], look[2], look[3])
            }
            // post runs the outcome on the view thread, where the widgets and callbacks may be
            // touched.
            create.post {
                // On success Create stays disabled and the caller gets the slot used.
                result.getOrNull()?.let { onCreated(slot) }
                result.exceptionOrNull()?.let {
                    create.isEnabled = true
                    createLabel.text = "Create"
                    showError(it.message ?: it.toString())
                }
            }
        }
    }

    private fun showError(message: String) {
        error.text = message
        error.visibility = View.VISIBLE
    }

    /**
     * Gives every section heading a 4dp bottom gap.
     */
    private fun section(label: String, extra: TextView? = null) =
        Ui.section(context, label, extra).apply { layoutParams = gap(4f) }

    /**
     * A race or sex pill; update sets its background to show whether it is chosen.
     */
    private fun choice(label: String, onClick: () -> Unit) = Ui.text(context, 14f).apply {
        text = label
        gravity = Gravity.CENTER
        isFocusable = true
        isClickable = true
        Ui.pad(this, context, 16f, 6f)
        setOnClickListener { onClick() }
    }

    private fun pill() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(context, 34f)).apply {
        marginEnd = Ui.dp(context, 4f)
    }

    // A tap target showing a glyph and a label.
    private fun glyphAction(glyph: String, label: String, onClick: () -> Unit) =
        FrameLayout(context).apply {
            isClickable = true
            background = Ui.focusable(context, 0, 16f)
            Ui.pad(this, context, 6f, 4f)
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(Ui.glyph(context, glyph))
                addView(Ui.text(context, 18f, Ui.ACCENT).apply {
                    text = label
                    Ui.pad(this, context, 4f, 0f)
                })
            })
            setOnClickListener { onClick() }
        }

    /**
     * Full-width, wrap-height params with a bottom margin given in dp.
     */
    private fun gap(bottom: Float) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        bottomMargin = Ui.dp(context, bottom)
    }

    private companion object {
        // One screen's worth of a 2-row style grid.
        const val PER_PAGE = 20
        /**
         * Ten per row makes PER_PAGE exactly two rows.
         */
        const val PER_ROW = 10
        /**
         * Shared by the input filter and the counter text.
         */
        const val NAME_LENGTH = 23
        // The starting job of the Doram race.
        const val SUMMONER = 4218
    }
}
