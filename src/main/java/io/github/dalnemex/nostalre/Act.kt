/*
 * Decodes a whole .act file in the constructor, reading little-endian fields in file order through
 * one ByteBuffer whose position is the only cursor. Each action is a list of Frame objects and
 * each frame a list of Layer objects. Which layer and frame fields exist depends on the version
 * taken from the header. Short or malformed data makes the buffer throw, so no partial result is
 * built.
 */
package io.github.dalnemex.nostalre

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Parser for .act action files: a list of actions, each a list of frames
 * built from sprite layers.
 */
class Act(data: ByteArray) {
    class Layer(
        val x: Int, val y: Int, val index: Int,
        val mirror: Boolean, val alpha: Float,
        val scaleX: Float, val scaleY: Float,
        val angle: Int,
        val rgba: Boolean,
    )

    /** [anchor] is the frame's first anchor point, if the file has any. */
    class Frame(val layers: List<Layer>, val anchor: Pair<Int, Int>?)

    /** One list of frames per action. */
    val actions: List<List<Frame>>

    init {
        val fp = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        require(fp.get().toChar() == 'A' && fp.get().toChar() == 'C') { "not an action" }
        // Minor version byte comes before the major one.
        val minor = fp.get()
        /**
         * Example: minor byte 5 and major byte 2 give 2 + 0.5 = 2.5, which turns on every optional
         * block below.
         */
        val version = fp.get() + minor / 10f
        val motions = fp.short.toInt() and 0xFFFF
        fp.position(fp.position() + 10)
        actions = List(motions) {
            val frames = fp.int
            List(frames) {
                fp.position(fp.position() + 32)
                val layers = fp.int
                val frameLayers = List(layers) {
                    val x = fp.int
                    val y = fp.int
                    val index = fp.int
                    val mirror = fp.int != 0
                    var alpha = 1f; var scaleX = 1f; var scaleY = 1f
                    var angle = 0; var rgba = false
                    // Before version 2 a layer holds only position, index and mirror, and the
                    // other fields keep their defaults.
                    if (version >= 2f) {
                        fp.position(fp.position() + 3)
                        alpha = (fp.get().toInt() and 0xFF) / 255f
                        scaleX = fp.float
                        scaleY = if (version > 2.3f) fp.float else scaleX
                        angle = fp.int
                        rgba = fp.int == 1
                        if (version >= 2.5f) fp.position(fp.position() + 8)
                    }
                    Layer(x, y, index, mirror, alpha, scaleX, scaleY, angle, rgba)
                }
                if (version >= 2f) fp.int
                var anchor: Pair<Int, Int>? = null
                if (version >= 2.3f) {
                    // Each anchor is four ints, of which only the middle two are kept, and only
                    // the first anchor is stored.
                    repeat(fp.int) {
                        fp.int
                        val point = Pair(fp.int, fp.int)
                        fp.int
                        if (anchor == null) anchor = point
                    }
                }
                Frame(frameLayers, anchor)
            }
        }
    }
}
