// Stand-in for the byte string class of the protobuf library shipped inside androidx.datastore,
// under its shipped short name: an immutable run of bytes.
package androidx.datastore.preferences.protobuf

class g_2(bytes: ByteArray) {
    private val bytes = bytes.copyOf()

    fun size(): Int = bytes.size

    /** The byte at index i. */
    fun a(i: Int): Byte = bytes[i]
}
