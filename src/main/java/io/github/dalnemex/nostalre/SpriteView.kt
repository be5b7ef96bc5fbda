/*
 * Draws one bitmap as pixel art, scaled to the view's height, with its feet on the centre of an
 * optional 5x5 isometric ground and a shadow beneath it. When no bitmap is set, a centred
 * placeholder string is drawn instead. Both setters invalidate, so assigning a new sprite or text
 * redraws the view. enter plays a short slide-and-fade animation.
 */
package io.github.dalnemex.nostalre

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/** Pixel-art stage: a sprite over an optional translucent iso ground. */
class SpriteView(context: Context, private val ground: Boolean, private val size: Float = 1f) :
    View(context) {

    /** Text drawn while no sprite is set. */
    var placeholder: String? = null
        set(value) { field = value; invalidate() }

    var sprite: Bitmap? = null
        set(value) { field = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Filtering off gives nearest-neighbour scaling, so upscaled sprite pixels stay hard-edged.
     */
    private val pixels = Paint().apply { isFilterBitmap = false }

    /** Screen slide in from the side given by [direction]. */
    fun enter(direction: Int) {
        // Cancelling first lets a repeated call restart from the new offset; with width 400 and
        // direction -1 the view starts 48 px to the left.
        animate().cancel()
        translationX = width * direction * 0.12f
        alpha = 0f
        animate().translationX(0f).alpha(1f).setDuration(160)
            .setInterpolator(DecelerateInterpolator()).start()
    }

    override fun onDraw(canvas: Canvas) {
        // Scale from a 120 px reference height; the ground tile is a 2:1 diamond.
        val reference = 120f
        val room = height - Ui.dp(context, 14f)
        val raw = room / reference * size
        // Scales of 2 or more are rounded down to whole numbers (room 300 gives raw 2.5, then 2),
        // while a smaller raw such as 1.5 is kept as it is.
        val scale = if (raw >= 2f) floor(raw) else raw  // whole px keeps pixels crisp
        val cx = width / 2f
        val cy = room   // sprite feet and ground centre, above the bottom edge
        // Ground tile 32 px wide at 1x.
        val tw = 32f * scale

        if (ground) drawGround(canvas, cx, cy.toFloat(), tw)

        // With no sprite and no placeholder, only the ground is drawn.
        val bmp = sprite ?: run {
            val label = placeholder ?: return
            paint.style = Paint.Style.FILL
            paint.color = Ui.ACCENT
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = 0.30f * room
            canvas.drawText(label, cx, 0.62f * room, paint)
            return
        }

        // Shadow under the sprite.
        if (ground) {
            paint.style = Paint.Style.FILL
            paint.color = 0x66000000
            canvas.drawOval(
                cx - 10f * scale, cy - 4f * scale,
                cx + 10f * scale, cy + 4f * scale, paint,
            )
        }

        // Anchor: the horizontal centre of the frame and 190 of 220 rows down.
        val ax = bmp.width / 2f
        // For a 220-row frame, ay is 190, so 30 rows times scale hang below cy; a 110-row frame
        // anchors at row 95.
        val ay = bmp.height * CharacterSprite.GROUND_Y.toFloat() / CharacterSprite.HEIGHT
        bounds.set(
            cx - ax * scale, cy - ay * scale,
            cx + (bmp.width - ax) * scale, cy + (bmp.height - ay) * scale,
        )
        canvas.drawBitmap(bmp, null, bounds, pixels)
    }

    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    private val cell = Path()
    private val bounds = RectF()

    private fun drawGround(canvas: Canvas, cx: Float, cy: Float, tw: Float) {
        val th = tw / 2f
        // Tiles sit on an isometric lattice: a step in u moves half a tile right and down, and a
        // step in v moves half a tile left and down. For example, u=1, v=0 centres at (cx+tw/2,
        // cy+th/2).
        for (u in -2..2) for (v in -2..2) {
            val ring = max(abs(u), abs(v))
            val tcx = cx + (u - v) * tw / 2f
            val tcy = cy + (u + v) * th / 2f
            cell.reset()
            cell.moveTo(tcx, tcy - th / 2f)
            cell.lineTo(tcx + tw / 2f, tcy)
            cell.lineTo(tcx, tcy + th / 2f)
            cell.lineTo(tcx - tw / 2f, tcy)
            cell.close()
            paint.style = Paint.Style.FILL
            // Setting the colour resets alpha, so alpha is set afterwards: ring 0 gets 200, ring 1
            // gets 133 and ring 2 gets 66.
            paint.color = if (ring == 0) Ui.SLATE_LIGHT else Ui.SLATE
            paint.alpha = (200f * (1f - ring / 3f)).toInt()
            canvas.drawPath(cell, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            // The outline colour is opaque, so every ring has an equally strong edge.
            paint.color = Ui.NIGHT
            canvas.drawPath(cell, paint)
        }
    }
}
