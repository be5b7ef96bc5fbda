/*
 * Builds tiny .spr and .act files byte by byte in little-endian order and checks what Spr and Act
 * parse from them. Each layout is written out in its test, so every field read can be traced to an
 * asserted value.
 */
package io.github.dalnemex.nostalre

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

// The .spr and .act parsers, on small files written here.
class SpriteFilesTest {
    /**
     * Writes fields little-endian into a fixed-size buffer; bytes not written stay zero.
     */
    private fun bytes(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    @Test
    fun aSpriteReadsItsRleFramesRgbaFramesAndPalette() {
        val out = ByteArrayOutputStream()
        // "SP", version 2.1, one indexed and one RGBA frame.
        out.write(bytes(8) { put('S'.code.toByte()); put('P'.code.toByte()); put(1); put(2); putShort(1); putShort(1) })
        // A 3x2 frame: index 5, two transparent, index 7, then the rest left transparent.
        out.write(bytes(10) { putShort(3); putShort(2); putShort(4); put(5); put(0); put(2); put(7) })
        // A 1x2 RGBA frame, stored bottom-up as A, B, G, R.
        out.write(bytes(12) { putShort(1); putShort(2); put(byteArrayOf(-1, 3, 2, 1, -1, 6, 5, 4)) })
        // 256 four-byte palette entries: entry 0 reads as 0 though one of its bytes is 99, and
        // entry 1 becomes opaque 0xff0a141e from bytes 10, 20, 30.
        out.write(ByteArray(1024).also { it[4] = 10; it[5] = 20; it[6] = 30; it[0] = 99 })
        val spr = Spr(out.toByteArray())
        assertEquals(1, spr.indexedCount)
        // Four encoded bytes give six pixels: 5, a run of two zeros, 7, then two zeros filled in.
        assertArrayEquals(byteArrayOf(5, 0, 0, 7, 0, 0), spr.frames[0].indexes)
        // Bottom-up storage puts the second stored pixel (R 4, G 5, B 6) first, and the alpha byte
        // -1 gives 0xff.
        assertArrayEquals(intArrayOf(0xff040506.toInt(), 0xff010203.toInt()), spr.frames[1].pixels)
        assertEquals(0, spr.palette!![0])
        assertEquals(0xff0a141e.toInt(), spr.palette!![1])
    }

    @Test
    fun anActionFileReadsLayersAndTheFirstAnchor() {
        val act = Act(bytes(2 + 2 + 2 + 10 + 4 + 32 + 4 + 44 + 4 + 4 + 32) {
            put('A'.code.toByte()); put('C'.code.toByte()); put(5); put(2)
            putShort(1); position(position() + 10)
            putInt(1)
            position(position() + 32)
            putInt(1)
            // Layer x -3, y 4, sprite index 2, mirror flag 1.
            putInt(-3); putInt(4); putInt(2); putInt(1)
            // Colour bytes 0, 0, 0, -1 give alpha 1f, then scale 2 by 3, angle 90, and 1, which
            // reads as rgba.
            put(byteArrayOf(0, 0, 0, -1)); putFloat(2f); putFloat(3f); putInt(90); putInt(1)
            position(position() + 8)
            putInt(0)
            // Two anchors follow; only the first, at -7 and -70, becomes frame.anchor.
            putInt(2)
            putInt(0); putInt(-7); putInt(-70); putInt(0)
            putInt(0); putInt(1); putInt(2); putInt(0)
        })
        val frame = act.actions.single().single()
        val layer = frame.layers.single()
        assertEquals(listOf(-3, 4, 2, true, 1f, 2f, 3f, 90, true),
            listOf(layer.x, layer.y, layer.index, layer.mirror, layer.alpha, layer.scaleX, layer.scaleY, layer.angle, layer.rgba))
        assertEquals(-7 to -70, frame.anchor)
    }
}
