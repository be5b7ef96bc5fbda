/*
 * Parses sprite bytes into frames and a palette. The header's version decides whether an RGBA
 * count, RLE-compressed indexed frames and a tail palette are present. Indexed frames keep raw
 * palette indexes; mapping them through `palette` is left to the caller. RGBA frames are flipped
 * to top-down ARGB while they are read.
 */
package io.github.dalnemex.nostalre

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A Ragnarok sprite (.spr): an indexed palette frame-set and — version 1.2+ —
 * a trailing set of full-colour RGBA frames. RGBA frames are stored bottom-up.
 */
class Spr(data: ByteArray) {
    /**
     * Exactly one of `indexes` and `pixels` is non-null: indexed frames carry indexes and RGBA
     * frames carry pixels.
     */
    class Frame(val width: Int, val height: Int, val indexes: ByteArray?, val pixels: IntArray?)

    /**
     * The first indexedCount entries of `frames` are indexed frames; the rest are RGBA.
     */
    val indexedCount: Int
    val frames: List<Frame>
    val palette: IntArray?  // ARGB ints, index 0 transparent

    init {
        val fp = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        require(fp.get().toInt().toChar() == 'S' && fp.get().toInt().toChar() == 'P') {
            "not a sprite"
        }
        // The minor byte comes before the major one: bytes 1 then 2 give 2 + 0.1 = 2.1.
        val minor = fp.get().toInt()
        val version = fp.get() + minor / 10f
        indexedCount = fp.short.toInt() and 0xFFFF
        // Versions 1.1 and below have no RGBA count field, so nothing is read for it.
        val rgbaCount = if (version > 1.1f) fp.short.toInt() and 0xFFFF else 0

        frames = ArrayList<Frame>(indexedCount + rgbaCount).apply {
            repeat(indexedCount) {
                val width = fp.short.toInt() and 0xFFFF
                val height = fp.short.toInt() and 0xFFFF
                val indexes = ByteArray(width * height)
                // Before 2.1 the frame is width*height raw bytes; from 2.1 it is an RLE stream
                // preceded by its 16-bit byte length.
                if (version < 2.1f) {
                    fp.get(indexes)
                } else {
                    // RLE: a nonzero byte is one palette index; a zero byte is
                    // followed by a count of transparent pixels, where a count of
                    // zero skips two pixels.
                    val end = (fp.short.toInt() and 0xFFFF) + fp.position()
                    // Skipped positions stay 0, which is transparent. For example, bytes 5, 0, 3,
                    // 7 set index 5 at position 0, jump to position 4 and set index 7 there.
                    var o = 0
                    while (fp.position() < end && o < indexes.size) {
                        val b = fp.get()
                        if (b.toInt() != 0) {
                            indexes[o++] = b
                        } else {
                            val zeros = fp.get().toInt() and 0xFF
                            o += if (zeros == 0) 2 else zeros
                        }
                    }
                    fp.position(end)  // a broken stream must not skew the next frame
                }
                add(Frame(width, height, indexes, null))
            }
            repeat(rgbaCount) {
                val width = fp.short.toInt()
                val height = fp.short.toInt()
                val pixels = IntArray(width * height)
                for (y in height - 1 downTo 0) {   // bottom-up -> top-down
                    for (x in 0 until width) {
                        // Bytes arrive in A, B, G, R order and are packed into one ARGB int.
                        val a = fp.get().toInt() and 0xFF
                        val b = fp.get().toInt() and 0xFF
                        val g = fp.get().toInt() and 0xFF
                        val r = fp.get().toInt() and 0xFF
                        pixels[y * width + x] = (a shl 24) or (r shl 16) or (g shl 8) or b
                    }
                }
                add(Frame(width, height, null, pixels))
            }
        }

        // 256-entry palette stored as 4-byte entries in the last 1024 bytes of the file.
        palette = if (version > 1f) palette(data, data.size - 1024) else null
    }

    companion object {
        /**
         * Each entry uses the first three of its four bytes as R, G, B with full alpha; entry 0 is
         * always fully transparent whatever bytes are stored there.
         */
        fun palette(data: ByteArray, offset: Int = 0): IntArray = IntArray(256) { i ->
            if (i == 0) 0 else
                (0xFF shl 24) or
                    ((data[offset + i * 4].toInt() and 0xFF) shl 16) or
                    ((data[offset + i * 4 + 1].toInt() and 0xFF) shl 8) or
                    (data[offset + i * 4 + 2].toInt() and 0xFF)
        }
    }
}
