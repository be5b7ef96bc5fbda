package io.github.dalnemex.nostalre

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * Manages characters through the local login server (port 6900) and
 * char server (port 6121).
 */
object CharServer {
    private const val LOGIN_PORT = 6900
    private const val CHAR_PORT = 6121
    private const val TIMEOUT_MS = 10_000

    /** Packet types with a fixed total length; all others carry their length after the type. */
    private val FIXED = mapOf(
        0x09a0 to 6,
        0x08b9 to 12,
        0x0828 to 14,
        0x082a to 10,
        0x006c to 3,    // char server refused the account
        0x0081 to 3,    // disconnected
        0x006d to 157,
        0x0b6f to 177,
        0x006e to 3,    // creation refused
    )

    private class LoginTicket(
        val id1: Int,
        val aid: Int,
        val id2: Int,
        val sex: Byte,
    )

    class Error(message: String) : IOException(message)

    /**
     * Reserves the character for deletion and then deletes it, turning the
     * server's refusal codes into readable errors.
     */
    fun delete(account: String, charId: Int) {
        session(account) { conn ->
            conn.send(0x0827, 6) { putInt(charId) }
            val reply = conn.receive(0x0828)
            // The deletion goes ahead only for code 0 or 1, read as the int at offset 6 of the
            // 0x0828 reply.
            when (val code = reply.getInt(6)) {
                0, 1 -> {
                    // Only charId is written, and ByteBuffer.allocate zero-fills, so the 12 bytes
                    // are 2 type + 4 id + 6 zeros.
                    conn.send(0x0829, 12) {
                        putInt(charId)
                    }
                    val result = conn.receive(0x082a).getInt(6)
                    if (result != 1) {
                        throw Error("The server refused to delete this character (code $result).")
                    }
                }
                4 -> throw Error("Leave the guild first.")
                5 -> throw Error("Leave the party first.")
                else -> throw Error("The server refused to delete this character (code $code).")
            }
        }
    }

    /**
     * Creates a character in the given slot. Returns the new character's id.
     */
    fun create(
        account: String,
        name: String,
        slot: Int,
        hair: Int,
        hairColor: Int,
        sex: Int,
        job: Int,
    ): Int {
        var id = 0
        session(account) { conn ->
            conn.send(0x0a39, 36) {
                // Layout: 2 type + 24 name + 1 slot + 2 hair colour + 2 hair + 4 job + 1 sex = 36
                // bytes, matching the allocated size.
                put(name.fixed(24))
                put(slot.toByte())
                putShort(hairColor.toShort())
                putShort(hair.toShort())
                putInt(job)
                put(sex.toByte())
            }
            val reply = conn.receive(0x006d, 0x0b6f, 0x006e)
            if (reply.getShort(0).toInt() == 0x006e) {
                // The reason byte is read unsigned; 3 gives the no-free-slot message, and any code
                // besides 0 and 3 falls to the generic name message.
                val reason = when (reply.get(2).toInt() and 0xff) {
                    0 -> "That name is already taken."
                    3 -> "There is no free character slot."
                    else -> "That name can't be used. Try letters and digits only."
                }
                throw Error(reason)
            }
            // id is assigned from inside the block because session's block returns Unit; both
            // accepted reply types carry the new id at offset 2.
            id = reply.getInt(2)
        }
        return id
    }

    /**
     * The block runs before the char connection closes, and use closes each socket even when a
     * read or the block throws.
     */
    private inline fun session(account: String, block: (Connection) -> Unit) {
        // Only the ticket fields, taken from fixed offsets of the 0x0ac4 reply, carry over from
        // the login connection to the char connection.
        val ticket = Connection(LOGIN_PORT).use { conn ->
            conn.send(0x0064, 55) {
                putInt(0)
                put(account.fixed(24))
                put(Account.PASSWORD.fixed(24))
                put(0)
            }
            val reply = conn.receive(0x0ac4)
            LoginTicket(
                id1 = reply.getInt(4),
                aid = reply.getInt(8),
                id2 = reply.getInt(12),
                sex = reply.get(46),
            )
        }

        Connection(CHAR_PORT).use { conn ->
            conn.send(0x0065, 17) {
                putInt(ticket.aid)
                putInt(ticket.id1)
                putInt(ticket.id2)
                putShort(0)
                put(ticket.sex)
            }
            // These four bytes are read and discarded before any header is parsed, so receive
            // starts at a type field.
            conn.raw(4)
            conn.receive(0x006b)
            block(conn)
        }
    }

    /** Zero-padded EUC-KR bytes, always leaving room for a terminating zero. */
    private fun String.fixed(size: Int): ByteArray {
        // For example, a 6-byte name in a 24-byte field is followed by 18 zeros, and a 30-byte
        // name is cut to 23 bytes.
        val source = toByteArray(Charset.forName("EUC-KR"))
        val out = ByteArray(size)
        source.copyInto(out, 0, 0, minOf(source.size, size - 1))
        return out
    }

    private class Connection(port: Int) : Closeable {
        private val socket = Socket().also {
            try {
                // On a failed connect the socket is closed before rethrowing so it doesn't leak.
                // soTimeout makes later reads fail after ten seconds instead of blocking.
                it.connect(InetSocketAddress("127.0.0.1", port), TIMEOUT_MS)
                it.soTimeout = TIMEOUT_MS
            } catch (exc: IOException) {
                it.close()
                throw exc
            }
        }
        private val input = DataInputStream(socket.getInputStream().buffered())

        /**
         * The type fills the first two bytes, payload writes continue from position 2, and the
         * whole array is sent however much the payload filled.
         */
        fun send(packet: Int, totalSize: Int, payload: ByteBuffer.() -> Unit) {
            val buf = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(packet.toShort())
            buf.payload()
            socket.getOutputStream().write(buf.array())
        }

        /**
         * Blocks until exactly n bytes are read; readFully throws EOFException if the stream ends
         * first.
         */
        fun raw(n: Int) = ByteArray(n).also { input.readFully(it) }

        /**
         * Skips packets until one of [types] arrives; the server's refusal
         * and disconnect packets throw instead.
         */
        fun receive(vararg types: Int): ByteBuffer {
            while (true) {
                val head = raw(2)
                val type = head.u16()
                when (type) {
                    0x006a, 0x083e -> throw Error("The login server refused the account.")
                    0x006c -> throw Error("The char server refused the account.")
                    0x0081 -> throw Error("Disconnected by the server.")
                }
                // Variable packets carry a 16-bit total length after the type, so a length of 28
                // reads 24 more bytes. Unwanted packets are still read in full and dropped, which
                // keeps the stream aligned on the next header.
                val total = FIXED[type]?.let { head + raw(it - 2) }
                    ?: (head + raw(2).let { it + raw(it.u16() - 4) })
                if (type in types) {
                    return ByteBuffer.wrap(total).order(ByteOrder.LITTLE_ENDIAN)
                }
            }
        }

        /**
         * Little-endian: bytes 0x6b, 0x00 give 0x006b.
         */
        private fun ByteArray.u16() = (this[0].toInt() and 0xff) or
            ((this[1].toInt() and 0xff) shl 8)

        override fun close() = socket.close()
    }
}
