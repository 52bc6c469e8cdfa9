package index

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/** Appends index values to the bytes it encodes. */
class IndexByteEncoder {
    private val bytes = ByteArrayOutputStream()
    private val out = DataOutputStream(bytes)

    fun writeLong(value: Long) = out.writeLong(value)

    fun writeDouble(value: Double) = out.writeDouble(value)

    /** The string's UTF-8 bytes, after their count. */
    fun writeString(value: String) = writeBytes(value.toByteArray(Charsets.UTF_8))

    fun writeBytes(value: ByteArray) {
        out.writeInt(value.size)
        out.write(value)
    }

    fun getEncodedBytes(): ByteArray = bytes.toByteArray()
}
