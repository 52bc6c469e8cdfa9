/*
 * Gathers static helpers that turn SDK and platform objects into plain maps, lists, strings or
 * byte encodings, together with lazily created shared instances. Access tokens are rebuilt from
 * JSON, barcodes become nested string-keyed maps, errors become three-item lists, and stored
 * values are written recursively into an index encoder. The four shared-instance getters follow
 * one double-checked pattern: they read the static instance without a lock, then lock on its class
 * and check again before creating it. hasValidToken relies on getConfig, which reads the current
 * token from AccessTokenManager.
 */
package app.convert

import barcode.Barcode
import barcode.Email

import calendar.CalendarDateTime

import common.Component

import core.AccessToken
import core.AccessTokenManager
import core.AccessTokenSource
import core.SdkException

import coroutine.Continuation

import document.BasePath
import document.ResourcePath
import document.Values

import index.IndexByteEncoder

import io.flutter.plugins.firebase.auth.FlutterError

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.datastore.preferences.protobuf.ByteString

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.ArrayList
import java.util.Arrays
import java.util.Date

import kotlin.Pair
import kotlin.jvm.functions.Function2

import org.json.JSONArray
import org.json.JSONObject

import platform.Utility

import proto.ArrayValue
import proto.MapValue
import proto.Value
import proto.ValueTypeCase.*

import singletons.Formatter
import singletons.HandlerExecutor
import singletons.HandlerHolder
import singletons.Store
import singletons.Tracker

import storage.DataUpdater

import transforms.UpdateTransform

/**
 * Has no instance members of its own; every helper lives in the companion and is exposed to Java
 * as a static method.
 */
abstract class ObjectConverter : Component {
    companion object {
        @JvmField var applicationContext: Context? = null
        @JvmField var cachedFlag : Boolean? = null


        /** Creates a proxy implementing the given interface that is backed by the handler, or null without a handler.  */
        @JvmStatic
        fun <T> createProxy(c: Class<T>, handler: InvocationHandler?): T? {
            // A missing handler yields null without building a proxy, so callers must handle a
            // null result.
            if (handler == null) {
                return null
            }
            // The proxy is defined in ObjectConverter's class loader and implements only c, so the
            // cast returns it as T and every call on it is routed to handler.
            return c.cast(
                Proxy.newProxyInstance(
                    ObjectConverter::class.java.classLoader,
                    arrayOf<Class<*>>(c),
                    handler,
                )
            )
        }


        @JvmStatic
        fun accessTokenFromJson(jsonObject: JSONObject): AccessToken {
            val version: Int = jsonObject.getInt("version")
            // Versions 0 and 1 are both accepted, and anything above 1 is rejected before any
            // other field is read.
            if (version > 1) {
                throw SdkException("Unknown AccessToken serialization format.")
            }
            // The fields read with get* are required, and a missing one throws JSONException; the
            // optional fields below fall back to defaults instead.
            val token: String = jsonObject.getString("token")
            val expiresAt: Long = jsonObject.getLong("expires_at")
            val expires = Date(expiresAt)
            val permissionsArray: JSONArray = jsonObject.getJSONArray("permissions")
            val declinedPermissionsArray: JSONArray = jsonObject.getJSONArray("declined_permissions")
            val expiredPermissionsArray: JSONArray? = jsonObject.optJSONArray("expired_permissions")
            val lastRefresh: Long = jsonObject.getLong("last_refresh")
            val lastRefreshDate = Date(lastRefresh)
            val sourceString: String = jsonObject.getString("source")
            // The stored string must exactly match the name of an AccessTokenSource constant, or
            // valueOf throws.
            val source: AccessTokenSource = AccessTokenSource.valueOf(sourceString)
            val applicationId: String = jsonObject.getString("application_id")
            val userId: String = jsonObject.getString("user_id")
            // A missing value gives 0, which becomes a Date at the Unix epoch rather than null.
            val dataAccessExpirationTime: Long =
                jsonObject.optLong(
                    "data_access_expiration_time",
                    0,
                )
            val dataAccessExpirationDate = Date(dataAccessExpirationTime)
            // A missing graph_domain yields null because null is passed as the fallback.
            val graphDomain: String? = jsonObject.optString("graph_domain", null)
            val permissions = Utility.jsonArrayToStringList(permissionsArray)
            val declinedPermissions =
                Utility.jsonArrayToStringList(
                    declinedPermissionsArray,
                )
            // A missing expired_permissions array becomes an empty list instead of throwing,
            // unlike the two required permission arrays.
            val expiredPermissions =
                if (expiredPermissionsArray == null)
                    ArrayList()
                else
                    Utility.jsonArrayToStringList(
                        expiredPermissionsArray,
                    )
            return AccessToken(
                token,
                applicationId,
                userId,
                permissions,
                declinedPermissions,
                expiredPermissions,
                source,
                expires,
                lastRefreshDate,
                dataAccessExpirationDate,
                graphDomain,
            )
        }

        @JvmStatic
        fun getSharedTracker(): Tracker {
            // Fast path without a lock; the synchronized block below re-checks so that two threads
            // racing past this check still create only one Tracker.
            if (Tracker.instance != null) {
                return Tracker.instance
            }
            synchronized(Tracker::class.java) {
                if (Tracker.instance == null) {
                    Tracker.instance =
                        Tracker(
                            0,
                        )
                }
            }
            // Reads the static again rather than a local, so the value returned is whichever
            // instance won creation.
            return Tracker.instance
        }

        @JvmStatic
        fun runWithContext(store: DataUpdater, function: Function2<*, *, *>, continuation: Continuation): Any? {
            // Wraps function in an UpdateTransform with a null second argument and returns
            // whatever updateData yields for the given continuation.
            val transformed = UpdateTransform(
                function, null
            )
            return store.updateData(transformed, continuation)
        }


        @JvmStatic
        fun escapeBytes(bytes: ByteString): String {
            // Capacity starts at the byte count, which is the minimum length; each escape adds two
            // to four characters.
            val builder = StringBuilder(bytes.size())
            for (i in 0 until bytes.size()) {
                val b = bytes.byteAt(i)
                // Bell, backspace, tab, newline, vertical tab, form feed, carriage return, double
                // quote, single quote and backslash get two-character escapes.
                when (b.toInt()) {
                    7 -> builder.append("\\a")
                    8 -> builder.append("\\b")
                    9 -> builder.append("\\t")
                    10 -> builder.append("\\n")
                    11 -> builder.append("\\v")
                    12 -> builder.append("\\f")
                    13 -> builder.append("\\r")
                    34 -> builder.append("\\\"")
                    39 -> builder.append("\\'")
                    92 -> builder.append("\\\\")
                    else ->
                        if (b >= 0x20 && b <= 0x7e) builder.append(b.toInt().toChar())
                        else {
                            // Octal escape of the byte
                            builder.append('\\')
                            // Three octal digits, with the top digit masked to two bits since a
                            // byte has eight. A negative byte such as -1 becomes Int -1, giving
                            // digits 3, 7 and 7, so "\377"; byte 1 gives "\001".
                            builder.append(((b.toInt() ushr 6 and 0x3) + '0'.code).toChar())
                            builder.append(((b.toInt() ushr 3 and 0x7) + '0'.code).toChar())
                            builder.append(((b.toInt() and 0x7) + '0'.code).toChar())
                        }
                }
            }
            return builder.toString()
        }

        @JvmStatic
        fun getConfig(): AccessToken? {
            // Returns null when AccessTokenManager holds no current token.
            return AccessTokenManager.getInstance().currentAccessToken
        }


        @JvmStatic
        fun emailToMap(email: Email): Map<String, Any?> {
            return mapOf(
                Pair("address", email.address),
                Pair("body", email.body),
                Pair("subject", email.subject),
                Pair("type", email.type),
            )
        }

        @JvmStatic
        fun barcodeToMap(barcode: Barcode): Map<String, Any?> {
            val source = barcode.source
            // The calendar event is a positional tuple mapped to names: first is the summary,
            // second the description, third the location, fourth the organizer, fifth the status,
            // sixth the start and seventh the end. The dates are reduced to their raw values.
            val calendarEventMap = source.getCalendarEvent()?.let {
                mapOf(
                    Pair("description", it.second as String?),
                    Pair("end", (it.seventh as CalendarDateTime?)?.rawValue),
                    Pair("location", it.third as String?),
                    Pair("organizer", it.fourth as String?),
                    Pair("start", (it.sixth as CalendarDateTime?)?.rawValue),
                    Pair("status", it.fifth as String?),
                    Pair("summary", it.first as String?),
                )
            }
            val contactInfoMap = source.getContactInfo()?.let {
                mapOf(
                    Pair("addresses", it.addresses.map {
                        mapOf(
                            Pair("addressLines", it.addressLines.map { it.toString() }),
                            Pair("type", it.type),
                        )
                    }),
                    Pair("emails", it.emails.map {
                        emailToMap(it)
                    }),
                    Pair("name", it.name?.let {
                        // The name tuple maps positionally: first is formattedName, second
                        // pronunciation, third prefix, fourth first, fifth middle, sixth last and
                        // seventh suffix.
                        mapOf(
                            Pair("first", it.fourth as String?),
                            Pair("formattedName", it.first as String?),
                            Pair("last", it.sixth as String?),
                            Pair("middle", it.fifth as String?),
                            Pair("prefix", it.third as String?),
                            Pair("pronunciation", it.second as String?),
                            Pair("suffix", it.seventh as String?),
                        )
                    }),
                    Pair("organization", it.organization),
                    Pair("phones", it.phones.map {
                        mapOf(
                            Pair("number", it.number),
                            Pair("type", it.type),
                        )
                    }),
                    Pair("title", it.title),
                    Pair("urls", it.urls),
                )
            }

            // Stays null when the barcode has no corner points; otherwise each point becomes an x
            // and y map of Doubles.
            val corners = barcode.cornerPoints
                ?.map {
                    mapOf(
                        Pair("x", it.x.toDouble()),
                        Pair("y", it.y.toDouble()),
                    )
                }

            val driverLicenseMap = source.getDriverLicense()?.let {
                mapOf(
                    Pair("addressCity", it.addressCity),
                    Pair("addressState", it.addressState),
                    Pair("addressStreet", it.addressStreet),
                    Pair("addressZip", it.addressZip),
                    Pair("birthDate", it.birthDate),
                    Pair("documentType", it.documentType),
                    Pair("expiryDate", it.expiryDate),
                    Pair("firstName", it.firstName),
                    Pair("gender", it.gender),
                    Pair("issueDate", it.issueDate),
                    Pair("issuingCountry", it.issuingCountry),
                    Pair("lastName", it.lastName),
                    Pair("licenseNumber", it.licenseNumber),
                    Pair("middleName", it.middleName),
                )
            }

            val emailMap = source.getEmail()?.let {
                emailToMap(it)
            }

            val rawFormat = source.getFormat()

            // A null box gives null under "size"; a box with left 10 and right 5 gives an empty
            // map; a valid box gives width and height as Doubles.
            val boundingBoxMap = barcode.boundingBox?.let {
                // A box with left > right or top > bottom gets an empty map instead of width and
                // height.
                if (it.left > it.right || it.top > it.bottom) {
                    emptyMap()
                } else {
                    mapOf(
                        Pair("width", it.width().toDouble()),
                        Pair("height", it.height().toDouble()),
                    )
                }
            }

            val phoneMap = source.getPhone()?.let {
                mapOf(
                    Pair("number", it.number),
                    Pair("type", it.type),
                )
            }

            val urlMap = source.getUrl()?.let {
                mapOf(
                    Pair("title", it.first),
                    Pair("url", it.second),
                )
            }

            val smsMap = source.getSms()?.let {
                mapOf(
                    Pair("message", it.first),
                    Pair("phoneNumber", it.second),
                )
            }

            val wifiMap = source.getWifi()?.let {
                mapOf(
                    Pair("encryptionType", it.encryptionType),
                    Pair("password", it.password),
                    Pair("ssid", it.ssid),
                )
            }

            // Every key is always present, and a section the barcode lacks maps to null rather
            // than being omitted.
            return mapOf(
                Pair("calendarEvent", calendarEventMap),
                Pair("contactInfo", contactInfoMap),
                Pair("corners", corners),
                Pair("displayValue", source.getDisplayValue()),
                Pair(
                    "driverLicense",
                    driverLicenseMap,
                ),
                Pair("email", emailMap),
                Pair(
                    "format",
                    // 0 and values above 4096 are reported as -1
                    if (rawFormat > 4096 || rawFormat == 0) {
                        -1
                    } else {
                        // For example, 256 passes through unchanged, while 0 and 8192 become -1;
                        // negative raw values are not caught by either test and pass through.
                        rawFormat
                    },
                ),
                Pair(
                    "geoPoint",
                    source.getGeoPoint()?.let {
                        mapOf(
                            Pair("latitude", it.latitude),
                            Pair("longitude", it.longitude)
                        )
                    },
                ),
                Pair("phone", phoneMap),
                Pair(
                    "rawBytes",
                    source.getRawBytes()?.let {
                        // The map holds its own copy of the raw bytes, so later changes to the
                        // source array don't reach it.
                        Arrays.copyOf(
                            it,
                            it.size,
                        )
                    },
                ),
                Pair("rawValue", source.getRawValue()),
                Pair("size", boundingBoxMap),
                Pair("sms", smsMap),
                Pair("type", source.getValueType()),
                Pair("url", urlMap),
                Pair("wifi", wifiMap),
            )
        }

        @JvmStatic
        fun getSharedFormatter(): Formatter {
            if (Formatter.instance != null) {
                // Same double-checked creation as getSharedTracker, here for Formatter.
                return Formatter.instance
            }
            synchronized(Formatter::class.java) {
                if (Formatter.instance == null) {
                    Formatter.instance = Formatter()
                }
            }
            return Formatter.instance
        }

        @JvmStatic
        fun getSharedStore(): Store {
            if (Store.instance != null) {
                // Same double-checked creation as getSharedTracker, here for Store.
                return Store.instance
            }
            synchronized(Store::class.java) {
                if (Store.instance == null) {
                    Store.instance = Store()
                }
            }
            return Store.instance
        }

        @JvmStatic
        fun hasValidToken(): Boolean {
            val config = getConfig()
            // False both when there is no current token and when the current token reports itself
            // expired.
            return config != null && !config.isExpired()
        }

        @JvmStatic
        fun isUtf8Start(b: Byte): Boolean {
            // Returns false only for bytes -128 through -65, which are 0x80–0xBF, the UTF-8
            // continuation bytes. For example, 0xC3 (-61) and ASCII 'a' (97) give true, and 0xA9
            // (-87) gives false.
            return b > -0x41
        }

        @JvmStatic
        fun getSharedHandler(): HandlerExecutor {
            if (HandlerHolder.instance != null) {
                return HandlerHolder.instance
            }
            synchronized(HandlerHolder::class.java) {
                if (HandlerHolder.instance == null) {
                    // The executor wraps a Handler bound to the main Looper; it is created once
                    // under the HandlerHolder lock.
                    HandlerHolder.instance = HandlerExecutor(
                        Handler(
                            Looper.getMainLooper(),
                        )
                    )
                }
            }
            return HandlerHolder.instance
        }

        @JvmStatic
        fun errorToList(e: Throwable): ArrayList<Any?> {
            // The list always has exactly three entries, so the receiver can read it by position.
            val errorList = ArrayList<Any?>(3)
            if (e is FlutterError) {
                errorList.add(e.code)
                errorList.add(e.message)
                errorList.add(e.details)
            } else {
                errorList.add(e.toString())
                errorList.add(e.javaClass.simpleName)
                // For a non-FlutterError, the entries are its toString, its simple class name such
                // as IllegalStateException, and a string combining its cause (possibly "null")
                // with the full stack trace.
                errorList.add("Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e))
            }
            return errorList
        }
        @JvmStatic
        fun encodeValue(indexValue: Value, encoder: IndexByteEncoder) {
            // Each value is written as a leading type number followed by its payload. Nested
            // arrays, maps and vectors recurse through this same method, so the output is a flat,
            // depth-first byte stream written into encoder.
            when (indexValue.getValueTypeCase()) {
                INTEGER_VALUE -> {
                    // Integers and non-NaN doubles share the leading 15 and both write a double,
                    // so 3 and 3.0 produce identical bytes. Longs beyond 2^53 lose precision in
                    // the conversion.
                    encoder.writeLong(15)
                    encoder.writeDouble(indexValue.getIntegerValue().toDouble())
                }
                DOUBLE_VALUE -> {
                    val value = indexValue.getDoubleValue()
                    if (java.lang.Double.isNaN(value)) {
                        // NaN is written as a type marker only.
                        encoder.writeLong(13 /* DOUBLE_NAN */)
                    } else {
                        encoder.writeLong(
                            15,
                        )
                        // Maps negative zero to positive zero so both signs of zero encode to the
                        // same bytes.
                        val orderedEncoding: Double =
                            if (value == -0.0)
                                0.0
                            else
                                value
                        encoder.writeDouble(
                            orderedEncoding,
                        )
                    }
                }
                TIMESTAMP_VALUE -> {
                    val timestamp = indexValue.getTimestampValue()
                    encoder.writeLong(20 /* TIMESTAMP */)
                    // Seconds are written before nanos, so two timestamps with equal seconds
                    // differ only in the second long.
                    encoder.writeLong(timestamp.getSeconds())
                    encoder.writeLong(timestamp.getNanos().toLong())
                }
                STRING_VALUE -> {
                    val string = indexValue.getStringValue()
                    encoder.writeLong(
                        25,
                    )
                    encoder.writeString(string)
                    // The trailing 2 marks where the string's content ends, in the same way as for
                    // bytes, arrays and maps.
                    encoder.writeLong(2)
                }
                REFERENCE_VALUE -> {
                    val path = indexValue.getReferenceValue()
                    encoder.writeLong(37)
                    val resourcePath: BasePath = ResourcePath.fromString(
                        path
                    )
                    // The first five path segments are not encoded.
                    for (index in 5 until resourcePath.segments.size) {
                        // For example, a path of seven segments writes 37 and then segments 5 and
                        // 6, each preceded by 60; a path of five or fewer segments writes only 37.
                        val component = resourcePath.getSegment(index)
                        encoder.writeLong(60)
                        encoder.writeString(component)
                    }
                }
                BOOLEAN_VALUE -> {
                    encoder.writeLong(10)
                    // Booleans are written as 10 followed by 0 for false or 1 for true.
                    encoder.writeLong(
                        if (indexValue.getBooleanValue()) 1 else 0,
                    )
                }
                BYTES_VALUE -> {
                    encoder.writeLong(30)
                    encoder.writeBytes(
                        indexValue.getBytesValue(),
                    )
                    encoder.writeLong(2)
                }
                NULL_VALUE -> encoder.writeLong(5)
                MAP_VALUE -> {
                    val map: MapValue = indexValue.getMapValue()
                    // A map whose __type__ field equals the MAX_VALUE_TYPE sentinel writes only
                    // Int.MAX_VALUE, and none of its fields are encoded.
                    if (Values.MAX_VALUE_TYPE
                            == map.getFieldsMap()["__type__"]
                    ) {
                        encoder.writeLong(
                            Int.MAX_VALUE.toLong(),
                        )
                    } else if (
                        Values.isVectorValue(
                            indexValue,
                        )
                    ) {
                        // Vectors write their length before the "value" field.
                        val fields = map.getFieldsMap()
                        encoder.writeLong(53)
                        // The element count of the "value" array is written before the array
                        // itself; the !! throws if the map has no value field.
                        val valueTypeOrder: Int = fields["value"]!!.getArrayValue().getValuesCount()
                        encoder.writeLong(
                            15,
                        )
                        encoder.writeLong(
                            valueTypeOrder.toLong(),
                        )
                        encoder.writeLong(25)
                        encoder.writeString("value")
                        // Recursion encodes the value array in full, including its own 50 prefix
                        // and closing 2.
                        encodeValue(fields["value"]!!, encoder)
                    } else {
                        encoder.writeLong(55)
                        // Fields are written in the map's iteration order, each as 25, the key
                        // string, then the value encoded recursively.
                        for ((key, value) in map.getFieldsMap()) {
                            encoder.writeLong(
                                25,
                            )
                            encoder.writeString(key)
                            encodeValue(
                                value,
                                encoder,
                            )
                        }
                        encoder.writeLong(2) // end of map
                    }
                }
                ARRAY_VALUE -> {
                    val array: ArrayValue = indexValue.getArrayValue()
                    encoder.writeLong(50)
                    // Elements are encoded in list order, and nested arrays or maps recurse before
                    // the closing 2 is written.
                    for (elem in array.getValuesList()) {
                        encodeValue(elem, encoder)
                    }
                    encoder.writeLong(2) // end of array
                }
                GEO_POINT_VALUE -> {
                    val geoPoint = indexValue.getGeoPointValue()
                    encoder.writeLong(45)
                    // Latitude is written before longitude, both as doubles after the 45.
                    encoder.writeDouble((geoPoint.getLatitude()))
                    encoder.writeDouble((geoPoint.getLongitude()))
                }
                else -> throw IllegalArgumentException("unknown index value type " + indexValue.getValueTypeCase())
            }
        }
    }
}
