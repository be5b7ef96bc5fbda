package io.github.dalnemex.nostalre

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors

/**
 * The player character as a body part and a head part, each read from an [Spr]/[Act] pair picked by
 * job, sex and hair, and laid out around a ground point in a 200x220 cell.
 */
object CharacterSprite {
    const val WIDTH = 200
    const val HEIGHT = 220

    // the ground point inside the cell that every layer offset is measured from
    const val GROUND_X = 100
    const val GROUND_Y = 190
    private const val CELL_MIDDLE = 17.5f
    const val FEMALE = 0
    const val MALE = 1
    const val DIRECTIONS = 8
    private const val DORAM_BODY = "summoner"
    private val HUMAN = GameFiles.cp949("c0ceb0a3c1b7")
    private val DORAM = GameFiles.cp949("b5b5b6f7c1b7")
    private val BODY = GameFiles.cp949("b8f6c5eb")
    private val HEAD = GameFiles.cp949("b8d3b8aec5eb")
    private val HAIR = GameFiles.cp949("b8d3b8ae")
    private val SEX = listOf(GameFiles.cp949("bfa9"), GameFiles.cp949("b3b2"))
    // hair id -> hair file number, per sex; ids past the end are used as they are
    private val HAIR_INDEX: List<IntArray> = listOf(
        intArrayOf(2, 2, 4, 7, 1, 5, 3, 6, 12, 10, 9, 11, 8),
        intArrayOf(2, 2, 1, 7, 5, 4, 3, 6, 8, 9, 10, 12, 11))

    private const val TAG = "CharacterSprite"

    // job id -> human body sprite name, as CP949 hex
    private val JOBS: Map<Int, String> = mapOf(
        0 to "c3cabab8c0da", 1 to "b0cbbbe7", 2 to "b8b6b9fdbbe7", 3 to "b1c3bcf6",
        4 to "bcbac1f7c0da", 5 to "bbf3c0ce", 6 to "b5b5b5cf", 7 to "b1e2bbe7",
        8 to "c7c1b8aebdbac6ae", 9 to "c0a7c0fab5e5", 10 to "c1a6c3b6b0f8", 11 to "c7e5c5cd",
        12 to "beeebcbcbdc5", 13 to "c6e4c4dac6e4c4da5fb1e2bbe7", 14 to "c5a9b7e7bcbcc0ccb4f5",
        15 to "b8f9c5a9", 16 to "bcbcc0ccc1f6", 17 to "b7ceb1d7", 18 to "bfacb1ddbcfabbe7",
        19 to "b9d9b5e5", 20 to "b9abc8f1", 21 to "bdc5c6e4c4dac5a9b7e7bcbcc0ccb4f5",
        22 to "b0e1c8a5", 23 to "bdb4c6dbb3ebbaf1bdba", 24 to "b0c7b3ca", 25 to "b4d1c0da",
        26 to "bbeac5b8", 27 to "bfa9b8a7",
        4001 to "c3cabab8c0da", 4002 to "b0cbbbe7", 4003 to "b8b6b9fdbbe7", 4004 to "b1c3bcf6",
        4005 to "bcbac1f7c0da", 4006 to "bbf3c0ce", 4007 to "b5b5b5cf", 4008 to "b7ceb5e5b3aac0ccc6ae",
        4009 to "c7cfc0ccc7c1b8ae", 4010 to "c7cfc0ccc0a7c0fab5e5", 4011 to "c8adc0ccc6aebdbab9ccbdba",
        4012 to "bdbab3aac0ccc6db", 4013 to "beeebdd8bdc5c5a9b7cebdba", 4014 to "b7ceb5e5c6e4c4da",
        4015 to "c6c8b6f3b5f2", 4016 to "c3a8c7c7bfc2", 4017 to "c7c1b7cec6e4bcad", 4018 to "bdbac5e4c4bf",
        4019 to "c5a9b8aebfa1c0ccc5cd", 4020 to "c5acb6f3bfee", 4021 to "c1fdbdc3",
        4022 to "c6e4c4dac6c8b6f3b5f2",
        4023 to "c3cabab8c0da", 4024 to "b0cbbbe7", 4025 to "b8b6b9fdbbe7", 4026 to "b1c3bcf6",
        4027 to "bcbac1f7c0da", 4028 to "bbf3c0ce", 4029 to "b5b5b5cf", 4030 to "b1e2bbe7",
        4031 to "c7c1b8aebdbac6ae", 4032 to "c0a7c0fab5e5", 4033 to "c1a6c3b6b0f8", 4034 to "c7e5c5cd",
        4035 to "beeebcbcbdc5", 4036 to "c6e4c4dac6e4c4da5fb1e2bbe7", 4037 to "c5a9b7e7bcbcc0ccb4f5",
        4038 to "b8f9c5a9", 4039 to "bcbcc0ccc1f6", 4040 to "b7ceb1d7", 4041 to "bfacb1ddbcfabbe7",
        4042 to "b9d9b5e5", 4043 to "b9abc8f1", 4044 to "bdc5c6e4c4dac5a9b7e7bcbcc0ccb4f5",
        4046 to "c5c2b1c7bcd2b3e2", 4047 to "b1c7bcba", 4048 to "b1c7bcbac0b6c7d5",
        4049 to "bcd2bfefb8b5c4bf")

    // loaded parts, least recently used dropped past 48; a failed load is cached as null
    private val parts = object : LinkedHashMap<String, Part?>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Part?>) = size > 48
    }

    // no filtering: the game's pixels are meant to stay hard
    private val pixels = Paint().apply { isFilterBitmap = false }

    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** Runs [work] off the main thread and hands its result, or null on failure, to [done] on the main thread. */
    fun <T> async(work: () -> T, done: (T?) -> Unit) {
        worker.execute {
            // Throwable is caught so the single worker thread survives and done is always called.
            val result = try { work() } catch (e: Throwable) {
                Log.w(TAG, "drawing failed", e)
                null
            }
            main.post { done(result) }
        }
    }

    /** The full character, body and head, standing idle in [direction]. */
    fun draw(job: Int, sex: Int, hair: Int, hairColor: Int, direction: Int = 0): Bitmap? {
        val doram = job in JobNames.DORAM
        val bodyPath = if (doram)
            "data/sprite/$DORAM/$BODY/${SEX[sex]}/${DORAM_BODY}_${SEX[sex]}"
        else
            "data/sprite/$HUMAN/$BODY/${SEX[sex]}/${GameFiles.cp949(JOBS[job] ?: JOBS.getValue(0))}_${SEX[sex]}"
        // Any missing piece gives null rather than a partly drawn character.
        val body = part(bodyPath, null) ?: return null
        val head = head(sex, hair, hairColor, doram) ?: return null
        val frame = body.idle(direction) ?: return null
        val headFrame = head.idle(direction) ?: return null
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // the body sits at the ground point; the head is moved so that its anchor meets the body's
        draw(canvas, body, frame, 0, 0)
        val bodyAnchor = frame.anchor
        val headAnchor = headFrame.anchor
        // The offset moves the head anchor onto the body anchor. A body anchor of (0, -70) and a
        // head anchor of (0, -10) shift the head by (0, -60). Without both anchors, the head is
        // drawn at the ground point.
        if (bodyAnchor != null && headAnchor != null)
            draw(canvas, head, headFrame, bodyAnchor.first - headAnchor.first, bodyAnchor.second - headAnchor.second)
        else
            draw(canvas, head, headFrame, 0, 0)
        return bitmap
    }

    /** Just the head in the given hair and color, facing forward, cropped to its visible pixels. */
    fun hair(sex: Int, hair: Int, hairColor: Int, doram: Boolean): Bitmap? {
        val head = head(sex, hair, hairColor, doram) ?: return null
        val frame = head.idle(0) ?: return null
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap), head, frame, 0, 0)
        return crop(bitmap)
    }

    /** One swatch color per hair color in [colors]: the average, weighted by pixel count, of the palette
     *  entries the head uses and that differ between the colors. Grey where that can't be worked out. */
    fun hairColors(sex: Int, hair: Int, doram: Boolean, colors: IntRange): List<Int> {
        val palettes = colors.map { head(sex, hair, it, doram)?.palette }
        // If the first color's head can't be loaded, every swatch is grey.
        val head = head(sex, hair, colors.first, doram) ?: return palettes.map { Ui.MUTED }
        val hairLayer = head.idle(0)?.layers?.firstOrNull { it.index >= 0 }
        val hairFrame = hairLayer?.let { head.spr.frames.getOrNull(it.index) }
        val used = IntArray(256)
        // Masking turns the signed byte into a palette index from 0 to 255.
        hairFrame?.indexes?.forEach { used[it.toInt() and 0xff]++ }
        val candidates = (1..255).filter { i ->
            used[i] > 0 && palettes.mapNotNull { it?.get(i) }.distinct().size > 1
        }
        val weight = candidates.sumOf { used[it] }
        return palettes.map { palette ->
            if (palette == null || weight == 0) return@map Ui.MUTED
            // A per-channel weighted mean: entry A used 3 times with red 200 and entry B used once
            // with red 100 give (600 + 100) / 4 = 175.
            fun channel(shift: Int) = candidates.sumOf { ((palette[it] shr shift) and 0xff) * used[it] } / weight
            val sums = intArrayOf(channel(16), channel(8), channel(0))
            (0xff shl 24) or (sums[0] shl 16) or (sums[1] shl 8) or sums[2]
        }
    }

    private fun head(sex: Int, hair: Int, hairColor: Int, doram: Boolean): Part? {
        if (doram)
            return part("data/sprite/$DORAM/$HEAD/${SEX[sex]}/${hair}_${SEX[sex]}",
                "data/palette/$DORAM/$HAIR/$HAIR${hair}_${SEX[sex]}_$hairColor.pal")
        // For sex 0, hair 3 reads file 7 and hair 20 reads file 20.
        val number = HAIR_INDEX[sex].getOrNull(hair) ?: hair
        return part("data/sprite/$HUMAN/$HEAD/${SEX[sex]}/${number}_${SEX[sex]}",
            "data/palette/$HAIR/$HAIR${number}_${SEX[sex]}_$hairColor.pal")
    }

    private fun part(path: String, palette: String?): Part? {
        val key = "$path|$palette"
        synchronized(parts) {
            // Failed loads are stored as null, so only containsKey tells a cached failure from a
            // key never tried; a bare get would retry missing files on every call.
            if (parts.containsKey(key)) return parts[key]
        }
        // Files are read outside the lock so a slow load doesn't hold up other callers; two
        // callers may load the same key at once, and the later store wins.
        val spr = GameFiles.get("$path.spr")?.let { try { Spr(it) } catch (e: Throwable) { Log.w(TAG, "$path.spr", e); null } }
        val act = GameFiles.get("$path.act")?.let { try { Act(it) } catch (e: Throwable) { Log.w(TAG, "$path.act", e); null } }
        if (spr == null || act == null) Log.w(TAG, "missing sprite $path")
        // a separate palette file takes over from the one the sprite carries
        val pal = palette?.let { GameFiles.get(it)?.let { bytes -> Spr.palette(bytes) } } ?: spr?.palette
        val part = if (spr != null && act != null) Part(spr, act, pal) else null
        synchronized(parts) {
            parts[key] = part
        }
        return part
    }

    private class Part(
        val spr: Spr,
        val act: Act,
        val palette: IntArray?,
    ) {
        // the first frame of the idle action facing this way, else the very first frame
        fun idle(direction: Int): Act.Frame? {
            // mod keeps negative directions in range: -1 becomes 7 and 9 becomes 1.
            return act.actions.getOrNull(direction.mod(DIRECTIONS))?.firstOrNull()
                ?: act.actions.firstOrNull()?.firstOrNull()
        }
    }

    private fun draw(canvas: Canvas, part: Part, frame: Act.Frame, ox: Int, oy: Int) {
        for (layer in frame.layers) {
            if (layer.index < 0) continue
            val sprite = part.spr.frames.getOrNull(
                if (layer.rgba) part.spr.indexedCount + layer.index else layer.index) ?: continue
            // Bitmap.createBitmap rejects zero or negative sizes.
            if (sprite.width <= 0 || sprite.height <= 0) continue
            // indexed sprites are looked up through the part's palette; without one they are skipped
            val pixels = sprite.pixels ?: part.palette?.let { palette ->
                IntArray(sprite.width * sprite.height) { i -> palette[sprite.indexes!![i].toInt() and 0xff] }
            } ?: continue
            val bitmap = Bitmap.createBitmap(pixels, sprite.width, sprite.height, Bitmap.Config.ARGB_8888)
            draw(canvas, bitmap, layer, ox, oy)
        }
    }

    private fun draw(
        canvas: Canvas, bitmap: Bitmap,
        layer: Act.Layer, ox: Int, oy: Int,
    ) {
        val w = (bitmap.width * layer.scaleX).toInt()
        val h = (bitmap.height * layer.scaleY).toInt()
        canvas.save()
        // layers are placed relative to the ground point, lifted by half a cell
        canvas.translate((layer.x + GROUND_X + ox).toFloat(), (layer.y + GROUND_Y + oy - CELL_MIDDLE).toInt().toFloat())
        canvas.rotate(layer.angle.toFloat())
        // Mirroring after the rotation flips the sprite about its own center.
        if (layer.mirror) canvas.scale(-1f, 1f)
        // The Paint is shared, so alpha is set on every layer instead of carrying over from the
        // previous one. Layer alpha 0.5 becomes 127.
        pixels.alpha = (layer.alpha * 255f).toInt()
        canvas.drawBitmap(bitmap, null,
            RectF(-((w + 1) shr 1).toFloat(), -((h + 1) shr 1).toFloat(), -((w + 1) shr 1) + w.toFloat(),
                -((h + 1) shr 1) + h.toFloat()),
            pixels)
        canvas.restore()
    }

    private fun crop(bitmap: Bitmap): Bitmap? {
        var left = bitmap.width; var top = bitmap.height; var right = -1; var bottom = -1
        for (py in 0 until bitmap.height) for (px in 0 until bitmap.width)
            // Any non-zero alpha counts as visible.
            if (bitmap.getPixel(px, py) ushr 24 != 0) {
                left = minOf(left, px); right = maxOf(right, px)
                top = minOf(top, py); bottom = maxOf(bottom, py)
            }
        // A fully transparent head gives null.
        return if (right < 0) null
            else Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1)
    }
}
