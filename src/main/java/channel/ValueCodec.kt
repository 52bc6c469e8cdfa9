/*
 * Turns a message into tagged bytes and back. writeValue puts a one-byte tag before each value's
 * payload and recurses into list items and map entries, while readValue reads the tag and
 * readValueOfType rebuilds the value, recursing the same way. A subclass adding a type must claim
 * an unused tag in both overrides, or its bytes will not read back.
 */
package channel

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Encodes a message to bytes and back: null, booleans, numbers, strings, byte arrays, lists and
 * maps, each behind a one-byte tag. Subclasses add types of their own through writeValue and
 * readValueOfType.
 */
open class ValueCodec {
    fun encode(message: Any?): ByteArray {
        val bytes = ByteArrayOutputStream()
        writeValue(DataOutputStream(bytes), message)
        return bytes.toByteArray()
    }

    /**
     * Null or empty input reads as null with no bytes consumed; encode(null) writes the lone NULL
     * tag, which also reads back as null.
     */
    fun decode(bytes: ByteArray?): Any? =
        if (bytes == null || bytes.isEmpty()) null else readValue(DataInputStream(ByteArrayInputStream(bytes)))

    /**
     * Int and Long have separate tags, so a number decodes at the width it was written with; Float
     * and Short fall to the throwing branch.
     */
    protected open fun writeValue(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(NULL)
            true -> out.writeByte(TRUE)
            false -> out.writeByte(FALSE)
            is Int -> {
                out.writeByte(INT)
                out.writeInt(value)
            }
            is Long -> {
                out.writeByte(LONG)
                out.writeLong(value)
            }
            is Double -> {
                out.writeByte(DOUBLE)
                out.writeDouble(value)
            }
            is String -> writeBytes(out, STRING, value.toByteArray(Charsets.UTF_8))
            is ByteArray -> writeBytes(out, BYTES, value)
            is List<*> -> {
                out.writeByte(LIST)
                out.writeInt(value.size)
                value.forEach { writeValue(out, it) }
            }
            is Map<*, *> -> {
                out.writeByte(MAP)
                out.writeInt(value.size)
                // Keys and values alternate in iteration order, and decoding reads them back in
                // pairs.
                value.forEach { (k, v) -> writeValue(out, k); writeValue(out, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    /**
     * Strings and byte arrays share this layout of tag, four-byte big-endian length, then the
     * bytes; "hi" becomes 7, 0, 0, 0, 2, 'h', 'i', seven bytes in all.
     */
    private fun writeBytes(out: DataOutputStream, tag: Int, bytes: ByteArray) {
        out.writeByte(tag)
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    protected fun readValue(input: DataInputStream): Any? = readValueOfType(input.readUnsignedByte(), input)

    protected open fun readValueOfType(type: Int, input: DataInputStream): Any? =
        when (type) {
            NULL -> null
            TRUE -> true
            FALSE -> false
            INT -> input.readInt()
            LONG -> input.readLong()
            DOUBLE -> input.readDouble()
            STRING -> String(ByteArray(input.readInt()).also { input.readFully(it) }, Charsets.UTF_8)
            BYTES -> ByteArray(input.readInt()).also { input.readFully(it) }
            LIST -> MutableList(input.readInt()) { readValue(input) }
            // The map is a LinkedHashMap, so entry order survives; a key repeated in the bytes
            // keeps its last value.
            MAP -> LinkedHashMap<Any?, Any?>().also { map -> repeat(input.readInt()) { map[readValue(input)] = readValue(input) } }
            else -> throw IllegalArgumentException("Unknown type: $type")
        }

    private companion object {
        const val NULL = 0
        const val TRUE = 1
        const val FALSE = 2
        const val INT = 3
        const val LONG = 4
        const val DOUBLE = 6
        const val STRING = 7
        const val BYTES = 8
        const val LIST = 12
        const val MAP = 13
    }
}
