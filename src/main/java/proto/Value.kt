package proto

/** A document value of one type at a time; equal when type and content are. */
data class Value(private val valueTypeCase: ValueTypeCase, private val content: Any?) {
    fun getValueTypeCase(): ValueTypeCase = valueTypeCase

    fun getIntegerValue(): Long = content as Long

    fun getDoubleValue(): Double = content as Double

    fun getTimestampValue(): Timestamp = content as Timestamp

    fun getStringValue(): String = content as String

    /** A resource path, its segments split by "/". */
    fun getReferenceValue(): String = content as String

    fun getBooleanValue(): Boolean = content as Boolean

    fun getBytesValue(): ByteArray = content as ByteArray

    fun getMapValue(): MapValue = content as MapValue

    fun getArrayValue(): ArrayValue = content as ArrayValue

    fun getGeoPointValue(): LatLng = content as LatLng
}

enum class ValueTypeCase {
    NULL_VALUE,
    BOOLEAN_VALUE,
    INTEGER_VALUE,
    DOUBLE_VALUE,
    TIMESTAMP_VALUE,
    STRING_VALUE,
    BYTES_VALUE,
    REFERENCE_VALUE,
    GEO_POINT_VALUE,
    ARRAY_VALUE,
    MAP_VALUE,
    VALUETYPE_NOT_SET,
}

/** Fields in the order they were given. */
data class MapValue(private val fields: Map<String, Value>) {
    fun getFieldsMap(): Map<String, Value> = fields
}

data class ArrayValue(private val values: List<Value>) {
    fun getValuesCount(): Int = values.size

    fun getValuesList(): List<Value> = values
}

/** A point in time, in seconds and nanoseconds. */
data class Timestamp(private val seconds: Long, private val nanos: Int) {
    fun getSeconds(): Long = seconds

    fun getNanos(): Int = nanos
}

data class LatLng(private val latitude: Double, private val longitude: Double) {
    fun getLatitude(): Double = latitude

    fun getLongitude(): Double = longitude
}
