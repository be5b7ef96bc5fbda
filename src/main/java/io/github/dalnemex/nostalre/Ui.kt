package io.github.dalnemex.nostalre

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shared colours, fonts and view builders.
 * - [section] is a labelled rule.
 * - Every focusable control draws one parchment focus ring.
 */
object Ui {

    // ── Tokens ──────────────────────────────────────────────────────────────
    const val NIGHT = 0xFF1C2335.toInt()
    const val SLATE = 0xFF283149.toInt()
    const val SLATE_LIGHT = 0xFF35405C.toInt()
    const val PARCHMENT = 0xFFEFE7D2.toInt()
    const val MUTED = 0xFF8F98AE.toInt()
    const val DIM = 0xFFAAB4CC.toInt()
    const val ACCENT = 0xFFD2EAFC.toInt()
    const val GOLD = 0xFFE2B34A.toInt()
    const val ERROR = 0xFFE58A7A.toInt()
    const val HP = 0xFF5DBB46.toInt()
    const val SP = 0xFF4C8EDB.toInt()
    const val AP = 0xFFE8914A.toInt()
    const val PICK = 0xBF8294C8.toInt()

    // ── Fonts ───────────────────────────────────────────────────────────────
    private var regular: Typeface? = null
    private var bold: Typeface? = null

    /**
     * Loaded on first call and reused for every later call.
     */
    fun regular(context: Context): Typeface =
        regular ?: context.resources.getFont(R.font.noto_sans).also { regular = it }

    fun bold(context: Context): Typeface =
        bold ?: context.resources.getFont(R.font.noto_sans_bold).also { bold = it }

    // ── Geometry ────────────────────────────────────────────────────────────
    fun dp(context: Context, value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt()

    // ── Primitives ──────────────────────────────────────────────────────────
    fun text(context: Context, size: Float, color: Int = PARCHMENT, typeface: Typeface? = null): TextView =
        TextView(context).apply {
            textSize = size
            setTextColor(color)
            this.typeface = typeface ?: regular(context)
            // Drops the extra top and bottom font padding so badges and rows centre on the glyphs
            // themselves.
            includeFontPadding = false
        }

    fun rounded(context: Context, color: Int, radius: Float = 8f, stroke: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(context, radius).toFloat()
            // The stroke argument is a colour, not a width: the width is always 3dp, and 0 means
            // no border at all.
            if (stroke != 0) setStroke(dp(context, 3f), stroke)
        }

    /**
     * The focus treatment for tappable elements: a parchment ring when focused, a muted frame
     * when idle and [selected], and a faint ripple on press.
     */
    fun focusable(context: Context, color: Int, radius: Float = 8f, selected: Boolean = false): Drawable =
        RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF),
            StateListDrawable().apply {
                // The first matching state wins, so the focused entry must come before the empty
                // catch-all, which matches every state.
                addState(intArrayOf(android.R.attr.state_focused), rounded(context, color, radius, PARCHMENT))
                addState(intArrayOf(), rounded(context, color, radius, if (selected) MUTED else 0))
            },
            rounded(context, PARCHMENT, radius),
        )

    // ── System bars and dialogs ─────────────────────────────────────────────
    /** Hides the system bars; a swipe shows them transiently. */
    fun hideSystemBars(window: Window) {
        // A null controller leaves the bars untouched.
        window.insetsController?.apply {
            hide(WindowInsets.Type.systemBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * Shows a dialog with the system bars hidden: the window is created not-focusable, shown,
     * the bars are hidden, and only then is [WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE]
     * cleared so keys work.
     */
    fun show(builder: AlertDialog.Builder): AlertDialog {
        val dialog = builder.create()
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        )
        dialog.show()
        dialog.window?.let { hideSystemBars(it) }
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        return dialog
    }

    /** The divider: translucent accent fading out to the right. */
    fun rule(context: Context): View =
        View(context).apply {
            // The start colour is ACCENT at alpha 0x73, about 45%, fading to fully transparent.
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0x73D2EAFC, 0x00D2EAFC),
            )
            // One pixel is only a floor; callers set the real height through layout params.
            minimumHeight = 1
        }

    /**
     * The highlight-bar gradient: grey-violet, fading to the right.
     */
    fun pick(context: Context, radius: Float = 17f): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(PICK, 0x408294C8)).apply {
            cornerRadius = dp(context, radius).toFloat()
        }

    /**
     * A bold label in a bordered capsule, used as a key badge.
     */
    fun glyph(context: Context, label: String, color: Int = PARCHMENT): TextView =
        text(context, 11f, color, bold(context)).apply {
            text = label
            gravity = Gravity.CENTER
            minWidth = dp(context, 22f)
            background = GradientDrawable().apply {
                cornerRadius = dp(context, 10f).toFloat()
                setColor(0x14FFFFFF)
                // A parchment badge gets a blue-grey border; any other colour borders in that
                // colour.
                setStroke(dp(context, 1f), if (color == PARCHMENT) 0xFF9AA6C8.toInt() else color)
            }
            setPadding(dp(context, 6f), dp(context, 1f), dp(context, 6f), dp(context, 1f))
        }

    /**
     * A selectable field: the highlight-bar gradient when [chosen], plus an accent ring when
     * focused and a ripple on press.
     */
    fun choice(context: Context, chosen: Boolean): Drawable =
        RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF),
            StateListDrawable().apply {
                val ring = intArrayOf(android.R.attr.state_focused)
                val selectedFill: GradientDrawable = if (chosen) pick(context) else rounded(context, 0x14FFFFFF, 17f)
                // setStroke changes this drawable, so the idle state below gets its own pick()
                // instance; sharing one would draw the accent ring when not focused too.
                selectedFill.setStroke(dp(context, 2f), ACCENT)
                addState(ring, selectedFill)
                addState(intArrayOf(), if (chosen) pick(context) else rounded(context, 0, 17f))
            },
            rounded(context, PARCHMENT, 17f),
        )

    /** Labelled section beside a rule; optional trailing view. */
    fun section(context: Context, label: String, extra: View? = null): LinearLayout =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text(context, 11f, ACCENT).apply {
                text = label
                letterSpacing = 0.25f
            })
            addView(
                rule(context),
                LinearLayout.LayoutParams(0, dp(context, 1f), 1f).apply { marginStart = dp(context, 10f) },
            )
            if (extra != null) {
                addView(extra, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(context, 10f) })
            }
        }

    /** "PARENT HERE": parent dim, current page accent. */
    fun breadcrumb(context: Context, parent: String?, here: String): TextView =
        text(context, 12f, ACCENT).apply {
            letterSpacing = 0.3f
            text = SpannableStringBuilder().apply {
                // The trailing space sits inside the dim span, and a null parent leaves just the
                // accent page name.
                if (parent != null) append("$parent ", ForegroundColorSpan(DIM), 0)
                append(here)
            }
        }

    /**
     * One hint group: a run of key badges plus one label. [primary] draws it gold with a bold
     * label; [onClick] makes it a clickable button.
     */
    fun hint(context: Context, glyphs: List<String>, label: String, primary: Boolean = false, onClick: (() -> Unit)? = null): LinearLayout =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Gold beats clickable: a primary hint stays gold even with onClick, and only
            // non-clickable, non-primary hints are dim.
            val ink = if (primary) GOLD else if (onClick != null) PARCHMENT else DIM
            glyphs.forEach {
                addView(
                    glyph(context, it, if (primary) GOLD else PARCHMENT),
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(context, 5f) },
                )
            }
            addView(text(context, if (onClick != null) 15f else 11f, ink, if (primary) bold(context) else null).apply { this.text = label })
            if (onClick != null) {
                isClickable = true
                // Roomy touch target.
                minimumHeight = dp(context, 44f)
                // A transparent fill, so only the parchment ring shows, and only on focus.
                background = focusable(context, 0, radius = 22f)
                setPadding(dp(context, 8f), 0, dp(context, 8f), 0)
                setOnClickListener { onClick() }
            }
        }

    /** The last child of a [hint] group is its label. */
    fun hintLabel(hint: LinearLayout): TextView = hint.getChildAt(hint.childCount - 1) as TextView

    /**
     * The shared frame a screen lives in. Zone order: title row, divider, body (takes the
     * remaining height), divider, footer (left slot takes remaining width; [hints] keep their
     * widths on the right).
     */
    fun screen(
        context: Context,
        title: View,
        corner: View?,
        body: View,
        help: View,
        hints: List<View>,
    ): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF222B42.toInt(), NIGHT, 0xFF121726.toInt()))
            setPadding(dp(context, 28f), dp(context, 12f), dp(context, 28f), dp(context, 8f))
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(context, 32f)
                    // Zero width with weight 1 lets the title take all the space left over,
                    // pushing corner to the right edge.
                    addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    if (corner != null) addView(corner)
                },
            )
            addView(rule(context), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 1f)).apply { bottomMargin = dp(context, 10f) })
            // Zero height with weight 1 gives the body whatever height the title row, rules and
            // footer leave.
            addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(rule(context), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 1f)).apply { topMargin = dp(context, 6f) })
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(context, 48f)
                    addView(help, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    hints.forEach {
                        addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(context, 10f) })
                    }
                },
            )
        }

    /** Uniform label normalization: single line, shrink-to-fit into [minSize, size] sp. */
    fun fit(view: TextView, minSize: Int, size: Int): TextView = view.apply {
        // Uniform auto-size shrinks text to fit its bounds, so a single line makes it shrink
        // rather than wrap; sizes step by 1sp, so fit(9, 14) tries 14 down to 9.
        maxLines = 1
        setAutoSizeTextTypeUniformWithConfiguration(minSize, size, 1, TypedValue.COMPLEX_UNIT_SP)
    }

    fun pad(view: View, context: Context, horizontal: Float, vertical: Float) =
        view.setPadding(dp(context, horizontal), dp(context, vertical), dp(context, horizontal), dp(context, vertical))
}
