/*
 * Pins the exact bytes that ObjectConverter.encodeValue writes to an IndexByteEncoder. Each
 * expected value is written straight to a fresh encoder with the bytes helper and compared byte
 * for byte, so a change in any long, string or double in the sequence fails the test. The string,
 * array and map helpers only shorten building proto Values.
 */
package app

import app.convert.ObjectConverter
import document.Values
import index.IndexByteEncoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import proto.ArrayValue
import proto.LatLng
import proto.MapValue
import proto.Timestamp
import proto.Value
import proto.ValueTypeCase.*

@RunWith(RobolectricTestRunner::class)
class EncodeValueTest {
    private fun encoded(value: Value) = IndexByteEncoder().also { ObjectConverter.encodeValue(value, it) }.getEncodedBytes()

    private fun bytes(write: IndexByteEncoder.() -> Unit) = IndexByteEncoder().apply(write).getEncodedBytes()

    private fun string(s: String) = Value(STRING_VALUE, s)

    private fun array(vararg values: Value) = Value(ARRAY_VALUE, ArrayValue(values.toList()))

    private fun map(vararg fields: Pair<String, Value>) = Value(MAP_VALUE, MapValue(linkedMapOf(*fields)))

    @Test
    fun encodesEachValueType() {
        // linkedMapOf keeps insertion order, and the expected bytes follow that order, not sorted
        // key order.
        val value = map(
            "n" to Value(NULL_VALUE, null), "b" to Value(BOOLEAN_VALUE, true), "i" to Value(INTEGER_VALUE, 7L),
            "t" to Value(TIMESTAMP_VALUE, Timestamp(5, 6)), "s" to string("x"), "y" to Value(BYTES_VALUE, byteArrayOf(9)),
            "g" to Value(GEO_POINT_VALUE, LatLng(1.5, 2.5)), "a" to array(Value(DOUBLE_VALUE, 0.5)),
        )
        val expected = bytes {
            writeLong(55)
            writeLong(25); writeString("n"); writeLong(5)
            writeLong(25); writeString("b"); writeLong(10); writeLong(1)
            // The integer 7 is written as a double, not as a long.
            writeLong(25); writeString("i"); writeLong(15); writeDouble(7.0)
            writeLong(25); writeString("t"); writeLong(20); writeLong(5); writeLong(6)
            writeLong(25); writeString("s"); writeLong(25); writeString("x"); writeLong(2)
            writeLong(25); writeString("y"); writeLong(30); writeBytes(byteArrayOf(9)); writeLong(2)
            writeLong(25); writeString("g"); writeLong(45); writeDouble(1.5); writeDouble(2.5)
            writeLong(25); writeString("a"); writeLong(50); writeLong(15); writeDouble(0.5); writeLong(2)
            // The map closes with writeLong(2), and the string, bytes and array values above end
            // the same way.
            writeLong(2)
        }
        assertArrayEquals(expected, encoded(value))
    }

    @Test
    fun encodingRules() {
        // NaN is written as a single long with nothing after it, and -0.0 encodes exactly like
        // 0.0.
        assertArrayEquals(bytes { writeLong(13) }, encoded(Value(DOUBLE_VALUE, Double.NaN)))
        assertArrayEquals(encoded(Value(DOUBLE_VALUE, 0.0)), encoded(Value(DOUBLE_VALUE, -0.0)))
        // A map whose __type__ is Values.MAX_VALUE_TYPE encodes as Int.MAX_VALUE alone; its other
        // fields are not written.
        assertArrayEquals(bytes { writeLong(Int.MAX_VALUE.toLong()) }, encoded(map("__type__" to Values.MAX_VALUE_TYPE, "x" to string("y"))))
        // A reference writes 37, then each path segment after "documents" preceded by 60. With no
        // segments, only 37 is written.
        assertArrayEquals(
            bytes { writeLong(37); writeLong(60); writeString("c"); writeLong(60); writeString("d") },
            encoded(Value(REFERENCE_VALUE, "projects/p/databases/db/documents/c/d")),
        )
        assertArrayEquals(bytes { writeLong(37) }, encoded(Value(REFERENCE_VALUE, "projects/p/databases/db/documents")))
        val vector = array(Value(DOUBLE_VALUE, 1.0), Value(DOUBLE_VALUE, 2.0))
        // A map tagged __vector__ writes 53, then 15 and 2, then only its "value" field. The
        // __type__ entry itself is not encoded.
        assertArrayEquals(
            bytes {
                writeLong(53); writeLong(15); writeLong(2); writeLong(25); writeString("value")
                writeLong(50); writeLong(15); writeDouble(1.0); writeLong(15); writeDouble(2.0); writeLong(2)
            },
            encoded(map("__type__" to string("__vector__"), "value" to vector)),
        )
        // A value with no type set is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { encoded(Value(VALUETYPE_NOT_SET, null)) }
    }
}
