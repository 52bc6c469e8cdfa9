/*
 * Tests ObjectConverter's static helpers, mostly by calling one helper and comparing its whole
 * output with an expected value. Token tests build JSON with tokenJson, which starts from a valid
 * token and overrides or removes single keys, so each case probes one parsing rule. Tests that
 * touch the AccessTokenManager singleton or the main looper set up that shared state first. The
 * barcode tests check both a fully filled source and an empty one.
 */
package app

import android.graphics.Point
import android.graphics.Rect
import android.os.Looper
import androidx.datastore.preferences.protobuf.ByteString
import app.convert.ObjectConverter
import barcode.Address
import barcode.Barcode
import barcode.BarcodeSource
import barcode.ContactInfo
import barcode.DriverLicense
import barcode.Email
import barcode.GeoPoint
import barcode.Phone
import barcode.WiFi
import calendar.CalendarDateTime
import core.AccessTokenManager
import core.SdkException
import coroutine.Continuation
import holder.FieldHolder
import io.flutter.plugins.firebase.auth.FlutterError
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.DataUpdater
import java.lang.reflect.InvocationHandler

@RunWith(RobolectricTestRunner::class)
class ObjectConverterTest {
    private fun tokenJson(vararg changes: Pair<String, Any?>) =
        JSONObject(
            """{"version":1,"token":"abc","expires_at":4102444800000,"permissions":["email"],
            "declined_permissions":["friends"],"last_refresh":1000,"source":"APP","application_id":"app-1","user_id":"42"}""",
        ).apply { changes.forEach { (key, value) -> if (value == null) remove(key) else put(key, value) } }

    @Test
    fun createProxyIsBackedByTheHandler() {
        var calls = 0
        // The handler counts invocations and returns null, which suits the void Runnable.run.
        val proxy = ObjectConverter.createProxy(Runnable::class.java, InvocationHandler { _, _, _ -> calls++; null })!!
        proxy.run()
        assertEquals(1, calls)
        // A null handler yields a null proxy, not an exception.
        assertNull(ObjectConverter.createProxy(Runnable::class.java, null))
    }

    @Test
    fun accessTokenFromJsonReadsEveryField() {
        // expired_permissions is not in the base JSON, so it is added here. Without it, the list
        // is empty, as the last line checks.
        val token = ObjectConverter.accessTokenFromJson(tokenJson("expired_permissions" to org.json.JSONArray(listOf("ads"))))
        assertEquals(listOf("abc", "app-1", "42", "APP"), listOf(token.token, token.applicationId, token.userId, token.source.name))
        assertEquals(listOf(listOf("email"), listOf("friends"), listOf("ads")), listOf(token.permissions, token.declinedPermissions, token.expiredPermissions))
        // data_access_expiration_time is absent, so it reads as 0, and the absent graph_domain
        // reads as null.
        assertEquals(listOf(4102444800000L, 1000L, 0L), listOf(token.expires.time, token.lastRefresh.time, token.dataAccessExpirationTime.time))
        assertNull(token.graphDomain)
        assertTrue(ObjectConverter.accessTokenFromJson(tokenJson()).expiredPermissions.isEmpty())
    }

    @Test
    fun accessTokenFromJsonRefusesBadInput() {
        // A version other than 1 raises SdkException, an unknown source name fails the enum lookup
        // with IllegalArgumentException, and a missing user_id surfaces as JSONException.
        assertThrows(SdkException::class.java) { ObjectConverter.accessTokenFromJson(tokenJson("version" to 2)) }
        assertThrows(IllegalArgumentException::class.java) { ObjectConverter.accessTokenFromJson(tokenJson("source" to "NOWHERE")) }
        assertThrows(JSONException::class.java) { ObjectConverter.accessTokenFromJson(tokenJson("user_id" to null)) }
    }

    @Test
    fun hasValidTokenNeedsAnUnexpiredCurrentToken() {
        val manager = AccessTokenManager.getInstance()
        // The manager is a singleton, so the current token is cleared first to get a known
        // starting state.
        manager.currentAccessToken = null
        assertFalse(ObjectConverter.hasValidToken())
        manager.currentAccessToken = ObjectConverter.accessTokenFromJson(tokenJson())
        // getConfig returns the current token object itself.
        assertSame(manager.currentAccessToken, ObjectConverter.getConfig())
        assertTrue(ObjectConverter.hasValidToken())
        // An expires_at of 1000 ms is long past, so this token no longer counts as valid.
        manager.currentAccessToken = ObjectConverter.accessTokenFromJson(tokenJson("expires_at" to 1000))
        assertFalse(ObjectConverter.hasValidToken())
    }

    @Test
    fun sharedInstancesAreMadeOnce() {
        assertSame(ObjectConverter.getSharedTracker(), ObjectConverter.getSharedTracker())
        assertSame(ObjectConverter.getSharedFormatter(), ObjectConverter.getSharedFormatter())
        assertSame(ObjectConverter.getSharedStore(), ObjectConverter.getSharedStore())
    }

    @Test
    fun sharedHandlerRunsWorkOnTheMainLooper() {
        var ranOn: Thread? = null
        // The work is posted from another thread. Robolectric's main looper runs it only when
        // idled, which is why ranOn is checked after idle.
        val worker = Thread { ObjectConverter.getSharedHandler().execute { ranOn = Thread.currentThread() } }
        worker.start()
        worker.join()
        assertSame(ObjectConverter.getSharedHandler(), ObjectConverter.getSharedHandler())
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper().thread, ranOn)
    }

    @Test
    fun runWithContextUpdatesTheStoreData() {
        val store = DataUpdater(1)
        val continuation = object : Continuation {}
        var seen: Any? = null
        val function = { data: Int, c: Continuation -> seen = c; data + 1 }
        // The function receives the store's data and the continuation, and its result becomes the
        // new data: 1 becomes 2, and that 2 is also returned.
        val result = ObjectConverter.runWithContext(store, function as kotlin.jvm.functions.Function2<*, *, *>, continuation)
        assertEquals(listOf<Any?>(2, 2, continuation), listOf(result, store.data, seen))
    }

    @Test
    fun escapeBytesKeepsPrintableTextAndEscapesTheRest() {
        val bytes = byteArrayOf('a'.code.toByte(), 7, 10, 34, 39, 92, 0, 1, 0x7f, -1, -128)
        // 'a' stays as it is. BEL, newline, double quote, apostrophe and backslash get C-style
        // escapes. 0, 1, 0x7f and negative bytes become three-digit octal of their unsigned value,
        // so -1 gives \377 and -128 gives \200.
        assertEquals("a\\a\\n\\\"\\'\\\\\\000\\001\\177\\377\\200", ObjectConverter.escapeBytes(ByteString.copyFrom(bytes)))
    }

    @Test
    fun isUtf8StartTellsLeadBytesFromContinuations() {
        // 0x61 and 0xC3 can start a UTF-8 character. 0xBF and 0x80 have the 10xxxxxx continuation
        // pattern, so they cannot.
        assertEquals(listOf(true, false, true, false), listOf(0x61, 0xBF, 0xC3, 0x80).map { ObjectConverter.isUtf8Start(it.toByte()) })
    }

    @Test
    fun errorToListGivesCodeMessageAndDetails() {
        // A FlutterError keeps its code, message and details. Any other Throwable gives its
        // toString, its simple class name, and a string that starts with its cause and stack
        // trace.
        assertEquals(listOf("code", "message", "details"), ObjectConverter.errorToList(FlutterError("code", "message", "details")))
        val other = ObjectConverter.errorToList(IllegalStateException("boom"))
        assertEquals(listOf("java.lang.IllegalStateException: boom", "IllegalStateException"), other.take(2))
        assertTrue((other[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalStateException: boom"))
    }

    @Test
    fun emailToMapHoldsEveryField() {
        assertEquals(
            mapOf("address" to "a@b.c", "body" to "hi", "subject" to "s", "type" to 1),
            ObjectConverter.emailToMap(Email("a@b.c", "hi", "s", 1)),
        )
    }

    @Test
    fun barcodeToMapHoldsEveryPart() {
        val email = Email("a@b.c", "hi", "s", 1)
        // Every optional part is filled in, so each nested map can be checked against known
        // values.
        val source = BarcodeSource(
            format = 256, valueType = 8, rawValue = "raw", displayValue = "shown", rawBytes = byteArrayOf(1, 2),
            calendarEvent = FieldHolder("sum", "desc", "loc", "org", "ok", CalendarDateTime("start"), CalendarDateTime("end")),
            contactInfo = ContactInfo(
                arrayListOf(Address(listOf("1 Road"), 2)), arrayListOf(email),
                FieldHolder("Ann B", "an", "Dr", "Ann", "M", "B", "Jr"), "Org", arrayListOf(Phone("123", 4)), "Boss", listOf("u"),
            ),
            driverLicense = DriverLicense("c", "s", "st", "z", "b", "d", "e", "f", "g", "i", "ic", "l", "n", "m"),
            email = email, geoPoint = GeoPoint(1.5, 2.5), phone = Phone("456", 3),
            sms = Pair("msg", "789"), url = Pair("title", "http://x"), wifi = WiFi(2, "pw", "net"),
        )
        // Corner Points become x/y doubles, and size comes from the Rect's width and height as
        // doubles.
        val map = ObjectConverter.barcodeToMap(Barcode(source, listOf(Point(1, 2)), Rect(0, 0, 4, 3)))
        assertEquals(
            mapOf("description" to "desc", "end" to "end", "location" to "loc", "organizer" to "org", "start" to "start", "status" to "ok", "summary" to "sum"),
            map["calendarEvent"],
        )
        val contact = map["contactInfo"] as Map<*, *>
        assertEquals(listOf(mapOf("addressLines" to listOf("1 Road"), "type" to 2)), contact["addresses"])
        assertEquals(
            mapOf("first" to "Ann", "formattedName" to "Ann B", "last" to "B", "middle" to "M", "prefix" to "Dr", "pronunciation" to "an", "suffix" to "Jr"),
            contact["name"],
        )
        assertEquals(listOf(listOf(ObjectConverter.emailToMap(email)), listOf(mapOf("number" to "123", "type" to 4)), "Org", "Boss", listOf("u")),
            listOf("emails", "phones", "organization", "title", "urls").map { contact[it] })
        assertEquals(listOf(mapOf("x" to 1.0, "y" to 2.0)), map["corners"])
        assertEquals("n", (map["driverLicense"] as Map<*, *>)["licenseNumber"])
        // All 14 license fields are carried into the map.
        assertEquals(14, (map["driverLicense"] as Map<*, *>).size)
        assertEquals(listOf(256, "shown", "raw", 8), listOf(map["format"], map["displayValue"], map["rawValue"], map["type"]))
        assertEquals(mapOf("latitude" to 1.5, "longitude" to 2.5), map["geoPoint"])
        assertEquals(mapOf("number" to "456", "type" to 3), map["phone"])
        assertArrayEquals(byteArrayOf(1, 2), map["rawBytes"] as ByteArray)
        assertEquals(mapOf("width" to 4.0, "height" to 3.0), map["size"])
        assertEquals(mapOf("message" to "msg", "phoneNumber" to "789"), map["sms"])
        assertEquals(mapOf("title" to "title", "url" to "http://x"), map["url"])
        assertEquals(mapOf("encryptionType" to 2, "password" to "pw", "ssid" to "net"), map["wifi"])
    }

    @Test
    fun barcodeToMapRules() {
        val empty = ObjectConverter.barcodeToMap(Barcode(BarcodeSource(0, 0), null, null))
        // Even with no parts, the map holds all 16 keys; every value except format and type is
        // null.
        assertEquals(16, empty.size)
        // Format 0 comes out as -1.
        assertEquals(listOf(-1, 0), listOf(empty["format"], empty["type"]))
        assertTrue(empty.filterKeys { it != "format" && it != "type" }.values.all { it == null })
        // As this list shows, 4097 maps to -1, while 4096 and -2 pass through unchanged.
        val formats = listOf(4097, 4096, -2).map { ObjectConverter.barcodeToMap(Barcode(BarcodeSource(it, 0), null, null))["format"] }
        assertEquals(listOf(-1, 4096, -2), formats)
        // A Rect with left greater than right gives an empty size map, not a negative width.
        assertEquals(emptyMap<String, Any>(), ObjectConverter.barcodeToMap(Barcode(BarcodeSource(1, 0), null, Rect(5, 0, 1, 3)))["size"])
    }
}
