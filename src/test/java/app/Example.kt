/*
 * Runs a short demo that prints the result of each step: filtering deprecated events, parsing an
 * access token from JSON, escaping bytes, encoding a string value and completing a future through
 * DispatchTask. Filtering needs the application id and app settings stored, loadDeprecatedEvents
 * called and enabled set to true before removeDeprecatedEvents runs.
 */
package app

import androidx.datastore.preferences.protobuf.ByteString
import app.analytics.DeprecatedEventFilter
import app.convert.ObjectConverter
import app.task.DispatchTask
import appevents.AppEvent
import core.SdkConfig
import future.ResultFuture
import index.IndexByteEncoder
import org.json.JSONObject
import platform.AppSettingsManager
import proto.Value
import proto.ValueTypeCase
import java.util.concurrent.Callable

/** Calls a few of the library's jobs on made-up input and prints what they return. */
fun main() {
    SdkConfig.setApplicationId("demo-app")
    // Only old_purchase is marked as deprecated in these settings, so purchase is the event left
    // after filtering.
    AppSettingsManager.setAppSettings("demo-app", AppSettingsManager.AppSettings("""{"old_purchase":{"is_deprecated_event":true}}"""))
    DeprecatedEventFilter.loadDeprecatedEvents()
    DeprecatedEventFilter.enabled = true
    val events = arrayListOf(AppEvent("old_purchase"), AppEvent("purchase"))
    DeprecatedEventFilter.removeDeprecatedEvents(events)
    println("events kept: " + events.map { it.name })

    val token = ObjectConverter.accessTokenFromJson(
        JSONObject(
            """{"version":1,"token":"abc","expires_at":4102444800000,"permissions":["email"],"declined_permissions":[],
            "last_refresh":0,"source":"APP","application_id":"demo-app","user_id":"42"}""",
        ),
    )
    println("token for user ${token.userId}, permissions ${token.permissions}, expired: ${token.isExpired()}")

    // The newline, the zero and -1 come out as escape sequences (\n, \000, \377), while "hi" stays
    // as it is.
    println("escaped: " + ObjectConverter.escapeBytes(ByteString.copyFrom(byteArrayOf('h'.code.toByte(), 'i'.code.toByte(), 10, 0, -1))))

    val encoder = IndexByteEncoder()
    ObjectConverter.encodeValue(Value(ValueTypeCase.STRING_VALUE, "hi"), encoder)
    println("encoded \"hi\": " + encoder.getEncodedBytes().joinToString(" ") { "%02x".format(it) })

    val future = ResultFuture()
    // Kind 20 runs the callable on this thread, so get returns at once.
    DispatchTask(20, future, Callable { "done" }).run()
    println("future: " + future.get())
}
