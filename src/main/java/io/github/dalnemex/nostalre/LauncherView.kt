/*
 * A launcher screen whose children sit at fixed rectangles on a 1280x720 design canvas and are
 * stretched to the real view size. The init block registers each child through layer, which
 * records its design rectangle and adds it as a child, so registration order is also drawing
 * order. onMeasure turns each rectangle into exact pixel sizes, and onLayout places the children
 * and sets the banner's image matrix. Callers update the screen through display, for status,
 * buttons and progress, and showNews, which rebuilds the news panel on each call.
 */
package io.github.dalnemex.nostalre

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.max
import kotlin.math.roundToInt

class LauncherView(context: Context) : ViewGroup(context) {
    /**
     * A child view with its rectangle in design-canvas units, not pixels; it is converted on every
     * measure and layout pass.
     */
    private data class Bounds(val view: View, val x: Int, val y: Int, val w: Int, val h: Int)
    /**
     * Kept in the same order as the addView calls, so later entries draw above earlier ones.
     */
    private val layers = mutableListOf<Bounds>()
    private val message: TextView
    private val track: View
    private val progress: ProgressBar
    private val percent: TextView
    private val banner: ImageView
    private val news: LinearLayout
    /**
     * This class attaches no click listeners to these buttons; it only sets their text, enabled
     * state and visibility.
     */
    val primary: Button
    val settings: Button
    val updateApk: Button

    init {
        message = Ui.text(context, 16f, 0xffe1d9c7.toInt()).apply {
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            // Inside its fixed box the status text shrinks from 24 sp down to 11 sp in 1 sp steps,
            // and is cut off with an ellipsis only after two lines at the smallest size.
            setAutoSizeTextTypeUniformWithConfiguration(
                11,
                24,
                1,
                TypedValue.COMPLEX_UNIT_SP,
            )
            // A polite live region lets accessibility services announce the new status text that
            // display writes here.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        track = View(context).apply { background = Ui.rounded(context, 0xeb141919.toInt(), 3f) }
        progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            // With a maximum of 100, display can pass its percentage straight through as the
            // progress value.
            max = 100
            progressTintList = ColorStateList.valueOf(0xff936537.toInt())
            progressBackgroundTintList = ColorStateList.valueOf(0xff26312e.toInt())
        }
        percent = Ui.text(context, 12f, 0xfff0f4ee.toInt(), Ui.bold(context)).apply {
            gravity = Gravity.CENTER
            setAutoSizeTextTypeUniformWithConfiguration(
                8,
                18,
                1,
                TypedValue.COMPLEX_UNIT_SP,
            )
            // Hidden from accessibility because the same value is already shown by the progress
            // bar beneath it.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        banner = ImageView(context).apply {
            setImageResource(R.drawable.ashen_age_banner)
            // MATRIX scaling leaves the banner's fit entirely to the imageMatrix that onLayout
            // computes.
            scaleType = ImageView.ScaleType.MATRIX
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        news = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(context, 12f), Ui.dp(context, 5f), Ui.dp(context, 12f), Ui.dp(context, 5f))
            background = Ui.rounded(context, 0xe8191515.toInt(), 8f)
        }
        primary = button("Jogar", true)
        settings = button("Configurações", false)
        updateApk = button("Baixar novo APK", false).apply {
            // Stays hidden until display receives a non-null apkVersion.
            visibility = GONE
        }
        setBackgroundColor(0xff171112.toInt())
        val shade = View(context).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0x29190f0c, 0x3c100b0b, 0xf0100b0b.toInt()),
            )
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // Banner and shade both cover the whole canvas, and the shade is added second so its
        // gradient draws over the banner.
        layer(banner, 0, 0, 1280, 720)
        layer(shade, 0, 0, 1280, 720)
        val logo = ImageView(context).apply {
            setImageResource(R.drawable.ashen_age_login)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = context.getString(R.string.app_name)
        }
        layer(logo, 509, 71, 257, 134)
        layer(news, 151, 226, 844, 280)
        layer(settings, 1010, 340, 228, 87)
        layer(updateApk, 999, 440, 246, 86)
        layer(message, 153, 540, 815, 53)
        // The track's rectangle extends 10 units past the progress bar on each side, so it frames
        // the bar.
        layer(track, 151, 599, 844, 41)
        layer(progress, 161, 606, 824, 26)
        // Percent has the same rectangle as progress and is added after it, so the text is
        // centered on top of the bar.
        layer(percent, 161, 606, 824, 26)
        layer(primary, 999, 544, 246, 115)
    }

    /**
     * A null posts means still loading and an empty list means none published, unless failed is
     * set. The header and each post get layout weight 1, so rows keep equal heights. For example,
     * with 1 post the filler takes weight LIMIT - 1 and the post row is as tall as in a full list.
     */
    fun showNews(
        posts: List<LauncherNews.Post>?,
        failed: Boolean,
        read: (LauncherNews.Post) -> Unit,
        openPortal: () -> Unit,
    ) {
        news.removeAllViews()
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                newsLine("Notícias", emphasized = true),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f),
            )
            val more = newsLine("Ver todas ›").apply {
                setPadding(Ui.dp(context, 12f), 0, Ui.dp(context, 4f), 0)
                isFocusable = true
                background = Ui.focusable(context, 0xff3c2720.toInt(), 4f)
                contentDescription = "Ver todas as notícias no portal"
                setOnClickListener { openPortal() }
            }
            addView(more, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        news.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // failed is checked first, so the error message wins even when posts is an empty list.
        if (posts.isNullOrEmpty()) {
            val text = when {
                failed -> "Não foi possível buscar as notícias."
                posts == null -> "Carregando notícias…"
                else -> "Nenhuma notícia publicada."
            }
            // The message takes the weight of LIMIT rows, so the header stays the same height as
            // in a full list.
            news.addView(newsLine(text), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, LauncherNews.LIMIT.toFloat()))
            return
        }
        posts.forEach { post ->
            val row = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                isFocusable = true
                background = Ui.focusable(context, 0xff322524.toInt(), 5f)
                contentDescription = "${post.title}, ${post.date}"
                setOnClickListener { read(post) }
                addView(
                    newsLine(post.title).apply {
                        setPadding(Ui.dp(context, 8f), 0, Ui.dp(context, 6f), 0)
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f),
                )
                addView(
                    newsLine(post.date).apply {
                        setPadding(0, 0, Ui.dp(context, 8f), 0)
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT),
                )
            }
            news.addView(
                row,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                    topMargin = Ui.dp(context, 3f)
                },
            )
        }
        // Pad the list with empty space so fewer than three posts keep their row height.
        if (posts.size < LauncherNews.LIMIT) {
            news.addView(View(context), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, (LauncherNews.LIMIT - posts.size).toFloat()))
        }
    }

    /**
     * Builds a single-line label that shrinks down to 9 sp before ellipsizing. Emphasized text is
     * bold and starts at 19 sp instead of 14 sp.
     */
    private fun newsLine(value: String, emphasized: Boolean = false) =
        Ui.text(
            context,
            if (emphasized) 19f else 14f,
            0xfff0e8d9.toInt(),
            if (emphasized) Ui.bold(context) else null,
        ).apply {
        text = value
        gravity = Gravity.CENTER_VERTICAL
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setAutoSizeTextTypeUniformWithConfiguration(
            9,
            if (emphasized) 19 else 14,
            1,
            TypedValue.COMPLEX_UNIT_SP,
        )
    }

    /**
     * A null percentValue hides the track, bar and percent label, and a null apkVersion hides the
     * APK button and clears its description.
     */
    fun display(
        status: String,
        action: String,
        enabled: Boolean,
        allowSettings: Boolean,
        percentValue: Int?,
        apkVersion: String?,
    ) {
        updateApk.visibility = if (apkVersion == null) GONE else VISIBLE
        updateApk.contentDescription = apkVersion?.let {
            "Baixar novo APK do Ashen Age, versão $it"
        }
        // Text is assigned only when it has changed, so repeated calls with the same strings leave
        // the views untouched.
        if (message.text != status) message.text = status
        if (primary.text != action) primary.text = action
        primary.isEnabled = enabled
        settings.isEnabled = allowSettings
        val visibility = if (percentValue == null) INVISIBLE else VISIBLE
        listOf(track, progress, percent).forEach { it.visibility = visibility }
        if (percentValue != null) {
            progress.progress = percentValue
            // The label shows percentValue as given, even where the bar limits its own value to
            // 0..100.
            percent.text = "$percentValue%"
        }
    }

    /**
     * Emphasized buttons get a larger maximum text size, 30 sp instead of 23 sp, and a different
     * fill color.
     */
    private fun button(label: String, emphasized: Boolean) = Button(context).apply {
        text = label
        isAllCaps = false
        typeface = Ui.bold(context)
        setTextColor(0xfff0f4ee.toInt())
        gravity = Gravity.CENTER
        includeFontPadding = false
        setAutoSizeTextTypeUniformWithConfiguration(
            11,
            if (emphasized) 30 else 23,
            1,
            TypedValue.COMPLEX_UNIT_SP,
        )
        background = Ui.focusable(
            context,
            if (emphasized) 0xff634824.toInt() else 0xeb1b2827.toInt(),
            7f,
        )
    }

    /**
     * Must be called in the order views should stack, since this list drives both measuring and
     * layout.
     */
    private fun layer(view: View, x: Int, y: Int, w: Int, h: Int) {
        layers.add(Bounds(view, x, y, w, h))
        addView(view)
    }

    /**
     * Each child's size is the difference of its scaled edges, not its scaled width, so rounding
     * matches the positions used in onLayout. For example, at 1920 px width progress spans 161 →
     * 242 px to 985 → 1478 px, giving 1236 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        layers.forEach { bounds ->
            bounds.view.measure(
                MeasureSpec.makeMeasureSpec(horizontal(bounds.x + bounds.w, width) - horizontal(bounds.x, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(vertical(bounds.y + bounds.h, height) - vertical(bounds.y, height), MeasureSpec.EXACTLY),
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val drawable = banner.drawable
        // Taking the larger ratio makes the banner cover the whole view. For example, a 1000x500
        // image in a 1280x720 view scales by max(1.28, 1.44) = 1.44.
        val scale = max(width.toFloat() / drawable.intrinsicWidth, height.toFloat() / drawable.intrinsicHeight)
        banner.imageMatrix = Matrix().apply {
            setScale(scale, scale)
            // Centered horizontally but pinned to the top, so any vertical overflow is cropped at
            // the bottom. In the example above, the 1440 px wide image shifts left by 80 px.
            postTranslate((width - drawable.intrinsicWidth * scale) / 2f, 0f)
        }
        layers.forEach { bounds ->
            val x = horizontal(bounds.x, width)
            val y = vertical(bounds.y, height)
            // Uses the sizes measured in onMeasure, so layout relies on a measure pass having
            // already run.
            bounds.view.layout(x, y, x + bounds.view.measuredWidth, y + bounds.view.measuredHeight)
        }
    }

    // Layer coordinates are given on a 1280x720 design canvas and scaled to the actual size.
    private fun horizontal(value: Int, width: Int) = (value * (width / 1280f)).roundToInt()
    private fun vertical(value: Int, height: Int) = (value * (height / 720f)).roundToInt()
}
