/*
 * Tests DispatchTask, a runnable built from an integer kind, a target and an argument that, as
 * these assertions show, does a different job for each kind. Each test builds a real or recording
 * target, runs DispatchTask through the run or runOffMain helper, then checks the target's state
 * or the entries a Calls recorder collected. Firestore tests depend on forgetDatabases clearing
 * the static FirestorePlugin.instances before each test, and on app getting a new name per test.
 * Kinds that wait on tasks are run on a separate thread that is joined before any assertion.
 */
package app

import analytics.SimpleEvent
import android.content.Intent
import app.task.DispatchTask
import app.task.ItemState
import app.task.TrackedItem
import barcode.ScanController
import calls.PendingCall
import camera.CameraStartInfo
import channel.EventEmitter
import channel.Messenger
import channel.MethodResult
import channel.ValueCodec
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Keys
import com.google.firebase.firestore.MainLoop
import com.google.firebase.messaging.CachedValue
import com.google.firebase.messaging.IntentHandler
import core.Holder
import delivery.DeliveryRuntime
import delivery.InMemoryBackend
import extract.SeekIndex
import extract.UnseekableIndex
import format.FrameSize
import format.TrackFormat
import future.ResultFuture
import handlers.ListHandler
import io.flutter.plugins.firebase.auth.AuthPlugin
import io.flutter.plugins.firebase.auth.ResultCallback
import io.flutter.plugins.firebase.firestore.FirestoreApp
import io.flutter.plugins.firebase.firestore.FirestorePlugin
import io.flutter.plugins.googlemaps.MapsApiCodec
import io.flutter.plugins.googlemaps.MapsCallbackApi
import io.flutter.plugins.googlemaps.TilePoint
import io.flutter.plugins.googlemaps.TileWorker
import io.flutter.plugins.googlesignin.SignInDelegate
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import logging.Level
import logging.Logger
import media.PeriodId
import media.ProgressiveSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import player.DecodeStats
import player.FormatHints
import player.Player
import player.SizeChangedEvent
import priority.DeliveryPriority
import reporting.Transport
import reporting.TransportContext
import reporting.UploadQueue
import results.ResultForwarder
import stream.StreamHandler
import support.EventAction
import sync.SyncClient
import tracking.ItemTracker
import video.VideoListenerBridge
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

/** Records what reaches it through any of the interfaces the engine hands in. */
class Calls : MethodResult, EventEmitter, ResultCallback {
    /**
     * Each entry is a list whose first element names the callback that fired, followed by its
     * arguments. Entries keep their order of arrival, so a test can compare the whole sequence
     * with one assertEquals.
     */
    val seen = ArrayList<List<Any?>>()

    override fun success(value: Any?) { seen.add(listOf("success", value)) }
    override fun error(code: String?, message: String?, details: Any?) { seen.add(listOf("error", code, message, details)) }
    override fun emit(event: Any?) { seen.add(listOf("emit", event)) }
    override fun emitError(code: String?, message: String?, details: Any?) { seen.add(listOf("emitError", code, message, details)) }
    /**
     * Unlike the three-argument error above, this overload takes a Throwable and records it under
     * "failed". The Firestore tests read their errors from entries recorded here.
     */
    override fun error(error: Throwable) { seen.add(listOf("failed", error)) }
}

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    /**
     * JUnit makes a new test class instance for each test method, so every test starts with an
     * empty recorder.
     */
    private val calls = Calls()
    /**
     * A getter rather than a stored value, so it reads the Robolectric application each time it is
     * used.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so only tests that touch app create it. The System.nanoTime suffix gives each test its
     * own app name.
     */
    private val app by lazy { FirestoreApp(context, "app-" + System.nanoTime(), "db") }

    /**
     * FirestorePlugin.instances is static, so entries left by one test would be seen by the next.
     * terminatesEveryInstanceBeforeReset, for example, asserts that the map ends up empty.
     */
    @Before
    fun forgetDatabases() = FirestorePlugin.instances.clear()

    /**
     * Runs the task synchronously on the test thread, so every effect is in place when the next
     * line runs.
     */
    private fun run(kind: Int, target: Any?, argument: Any?) = DispatchTask(kind, target, argument).run()

    /** Kinds that await tasks run off the main thread, as a caller would run them. */
    private fun runOffMain(kind: Int, target: Any?, argument: Any?) {
        // join blocks until the task finishes, so the assertions that follow see its effects. An
        // exception thrown in the thread is not rethrown by join, so a failure only shows up in
        // what calls recorded.
        Thread { run(kind, target, argument) }.apply { start() }.join()
    }

    /**
     * Forces the provider to build its content before the cast, so tests can read the client's
     * terminated and networkEnabled flags.
     */
    private fun client(firestore: FirebaseFirestore) = firestore.clientProvider.apply { ensureInitialized() }.content as SyncClient

    /**
     * The path is built from persistenceKey and databaseId. Its parent directory is created so
     * that writeText and mkdirs on this path succeed.
     */
    private fun persistenceFile(firestore: FirebaseFirestore) =
        context.getDatabasePath("persistence.${firestore.persistenceKey}.${firestore.databaseId}").apply { parentFile!!.mkdirs() }

    @Test
    fun trackerMovesItemToActiveAndDropsUnretainedKeys() {
        val tracker = ItemTracker()
        val old = TrackedItem(null).also { tracker.activeItems.add(it) }
        // Each item goes into waitingItems and also into itemsByKey under its key, so the task has
        // an entry to act on in both collections.
        fun item(state: ItemState, key: Any?) =
            TrackedItem(TrackedItem.Binding(TrackedItem.Owner(state), key)).also { tracker.waitingItems.add(it); tracker.itemsByKey[key] = it }
        val released = item(ItemState.RELEASED, "r")
        val retained = item(ItemState.RETAINED, "k")
        val keyless = item(ItemState.RELEASED, null)
        // Kind 0 moves each item from waiting to active. Per the assertions, the key of the
        // RELEASED item "r" is dropped from itemsByKey, while the RETAINED key "k" and the null
        // key both stay.
        listOf(released, retained, keyless).forEach { run(0, tracker, it) }
        assertTrue(tracker.waitingItems.isEmpty())
        // old was already active and is still present, so the task adds to activeItems rather than
        // replacing it.
        assertEquals(setOf(old, released, retained, keyless), tracker.activeItems)
        assertEquals(setOf("k", null), tracker.itemsByKey.keys)
        assertTrue(tracker.activeItems.all { it.active })
    }

    @Test
    fun clearsPersistenceFilesAndReportsFailure() {
        val firestore = FirestorePlugin.firestoreFor(app)
        val file = persistenceFile(firestore).apply { writeText("data") }
        val wal = File(file.path + "-wal").apply { writeText("log") }
        val result = TaskCompletionSource<Void?>()
        // Kind 1 deletes both the database file and its -wal sidecar, then completes the source
        // with success.
        run(1, firestore, result)
        assertTrue(result.task.isSuccessful)
        assertFalse(file.exists() || wal.exists())
        // Turning the path into a directory that holds a file makes deletion fail. Kind 1 then
        // fails the source with a FirebaseFirestoreException instead of throwing out of run.
        File(file, "inside").apply { parentFile!!.mkdirs(); writeText("x") }
        val failed = TaskCompletionSource<Void?>()
        run(1, firestore, failed)
        assertTrue(failed.task.exception is FirebaseFirestoreException)
    }

    @Test
    fun handsKeysAndIntentsOn() {
        val loop = MainLoop()
        val keys = Keys(listOf("a"))
        // Kind 2 hands the Keys to the loop worker's receiver and kind 3 hands the Intent to the
        // handler; each arrives exactly once.
        run(2, loop, keys)
        assertEquals(listOf(keys), loop.worker.receiver.received)
        val messaging = IntentHandler()
        val intent = Intent("ping")
        run(3, messaging, intent)
        assertEquals(listOf(intent), messaging.sent)
    }

    @Test
    fun cachedValueOrItsFailureReachesTheResult() {
        val value = TaskCompletionSource<Any?>()
        // Kind 4 evaluates the supplier and sets its value on the source. A throwing supplier sets
        // the exception instead, and its type is kept.
        run(4, CachedValue { "token" }, value)
        assertEquals("token", value.task.result)
        val failure = TaskCompletionSource<Any?>()
        run(4, CachedValue { throw IllegalStateException("none") }, failure)
        assertTrue(failure.task.exception is IllegalStateException)
    }

    @Test
    fun progressiveSourceTakesItsSeekIndex() {
        val told = ArrayList<Any>()
        val listener = object : ProgressiveSource.Listener {
            override fun onPrepared(source: ProgressiveSource) { told.add("prepared") }
            override fun onSourceInfoChanged(durationUs: Long, seekable: Boolean, live: Boolean) { told.add(listOf(durationUs, seekable, live)) }
        }
        fun index(duration: Long) = object : SeekIndex {
            override fun durationUs() = duration
            override fun isSeekable() = true
        }
        val source = ProgressiveSource(listener)
        val first = index(5000)
        // After this first index, duration 5000 is copied into totalDurationUs, live stays false,
        // dataType becomes 1 and prepared becomes true.
        run(5, source, first)
        assertSame(first, source.seekIndex)
        assertEquals(listOf<Any>(5000L, false, 1, true), listOf(source.totalDurationUs, source.live, source.dataType, source.prepared))
        // The second index changes dataType to 7. Across both runs, the listener got exactly one
        // onPrepared and one onSourceInfoChanged, with duration -9223372036854775807, seekable
        // true and live true.
        run(5, source, index(-9223372036854775807L))
        assertEquals(listOf(7, "prepared", listOf(-9223372036854775807L, true, true)), listOf(source.dataType) + told)
        val withHeaders = ProgressiveSource(listener, headers = "icy").apply { lengthKnown = true }
        // With headers set and lengthKnown true, the same duration makes the source switch to an
        // UnseekableIndex and leaves live false.
        run(5, withHeaders, index(-9223372036854775807L))
        assertTrue(withHeaders.seekIndex is UnseekableIndex)
        assertFalse(withHeaders.live)
    }

    @Test
    fun handsListsToHandlersAndBytesToResults() {
        val handled = ArrayList<Any>()
        // Kind 6 calls the PendingCall's handler with its name "call" and the list. Kind 9 below
        // passes the list straight to the ResultForwarder.
        run(6, PendingCall(object : ListHandler {
            override fun handle(name: String, list: List<*>) { handled.add(name to list) }
        }, "call"), listOf(1))
        run(9, ResultForwarder { handled.add(it) }, arrayListOf(2))
        assertEquals(listOf("call" to listOf(1), listOf(2)), handled)
        // Kind 7 sends the stream's contents to success as a ByteArray. The single recorded entry
        // shows that no other callback fired.
        run(7, calls, ByteArrayOutputStream().apply { write(byteArrayOf(1, 2)) })
        assertEquals(listOf(1.toByte(), 2.toByte()), (calls.seen.single()[1] as ByteArray).toList())
    }

    @Test
    fun uploadsAtHighestPriorityAndAlwaysReleasesTheLatch() {
        // DeliveryRuntime is a shared instance, so the test swaps the uploader's backend for each
        // step and puts the working one back at the end.
        val uploader = DeliveryRuntime.getInstance().uploader
        val backend = InMemoryBackend()
        uploader.backend = backend
        val context = TransportContext("logs")
        uploader.schedule(context, "event")
        // The count is 2 because each of the two runs below must count down once, including the
        // run whose backend throws.
        val latch = CountDownLatch(2)
        run(8, UploadQueue(Transport(context)), latch)
        // The scheduled event was delivered under the same context raised to
        // DeliveryPriority.HIGHEST.
        assertEquals(listOf(context.withPriority(DeliveryPriority.HIGHEST) to listOf("event")), backend.received)
        uploader.schedule(context, "later")
        // With a throwing backend, the run still counts the latch down, and run does not propagate
        // the exception, since the test goes on past it.
        uploader.backend = delivery.Backend { _, _ -> throw IllegalStateException("offline") }
        run(8, UploadQueue(Transport(context)), latch)
        assertEquals(0L, latch.count)
        uploader.backend = backend
        // "later" was still queued after the failed attempt, so a direct upload through the
        // restored backend delivers it.
        uploader.upload(context, 1)
        assertEquals(listOf("later"), backend.received.last().second)
    }

    @Test
    fun authResetClearsTheSharedCache() {
        val auth = AuthPlugin().apply { currentUser = "user" }
        AuthPlugin.sharedCache["user"] = "cached"
        val result = TaskCompletionSource<Void?>()
        // Kind 10 empties the shared cache held on AuthPlugin, sets currentUser to null and
        // completes the source.
        run(10, auth, result)
        assertTrue(result.task.isSuccessful)
        assertTrue(AuthPlugin.sharedCache.isEmpty())
        assertNull(auth.currentUser)
    }

    @Test
    fun firestoreCallsReplyNullOrForwardTheError() {
        val firestore = FirestorePlugin.firestoreFor(app)
        // Kinds 11 and 16 each reply success with null on a working instance.
        runOffMain(11, app, calls)
        runOffMain(16, app, calls)
        // A directory at the persistence path makes the next kind 11 fail. Its error arrives as an
        // ExecutionException that wraps the FirebaseFirestoreException.
        File(persistenceFile(firestore), "inside").apply { parentFile!!.mkdirs(); writeText("x") }
        runOffMain(11, app, calls)
        // Kind 17 terminates the client, removes the instance from FirestorePlugin.instances and
        // replies success with null.
        runOffMain(17, app, calls)
        assertTrue(client(firestore).terminated)
        assertFalse(FirestorePlugin.instances.containsKey(firestore))
        assertEquals(listOf(listOf("success", null), listOf("success", null)), calls.seen.take(2))
        assertTrue((calls.seen[2][1] as ExecutionException).cause is FirebaseFirestoreException)
        assertEquals(listOf("success", null), calls.seen[3])
        runOffMain(16, app, calls)
        // The instance is fetched again and its client marked terminated, after which kind 16
        // replies with an IllegalStateException whose message mentions "terminated".
        client(FirestorePlugin.firestoreFor(app)).terminated = true
        runOffMain(16, app, calls)
        assertTrue((calls.seen.last()[1] as IllegalStateException).message!!.contains("terminated"))
    }

    @Test
    fun clientOperationsDisableAndEnableTheNetwork() {
        val client = client(FirestorePlugin.firestoreFor(app))
        // Kind 12 disables the client's network and kind 15 enables it; both reply success with
        // null.
        runOffMain(12, app, calls)
        assertFalse(client.networkEnabled)
        runOffMain(15, app, calls)
        assertTrue(client.networkEnabled)
        // On a terminated client, kind 12 replies with an IllegalStateException and leaves
        // networkEnabled true.
        client.terminated = true
        runOffMain(12, app, calls)
        assertEquals(listOf(listOf("success", null), listOf("success", null)), calls.seen.take(2))
        assertTrue(calls.seen[2][1] is IllegalStateException)
        assertTrue(client.networkEnabled)
    }

    @Test
    fun logLevelFollowsTheFlag() {
        // Kind 13 takes a Boolean target: true sets Logger.level to DEBUG and false sets WARN.
        // Each run replies success with null.
        run(13, true, calls)
        assertEquals(Level.DEBUG, Logger.level)
        run(13, false, calls)
        assertEquals(Level.WARN, Logger.level)
        assertEquals(2, calls.seen.count { it == listOf("success", null) })
    }

    @Test
    fun terminatesEveryInstanceBeforeReset() {
        val firestores = listOf(FirestorePlugin.firestoreFor(app), FirestorePlugin.firestoreFor(FirestoreApp(context, "other", "db")))
        val plugin = FirestorePlugin()
        val result = TaskCompletionSource<Void?>()
        // Kind 14 terminates the client of every registered instance (two here, from two apps),
        // empties instances, increments resets exactly once and completes the source.
        runOffMain(14, plugin, result)
        assertTrue(result.task.isSuccessful)
        assertTrue(FirestorePlugin.instances.isEmpty() && firestores.all { client(it).terminated })
        assertEquals(1, plugin.resets)
    }

    /** A messenger that keeps what it is sent and answers with the codec's bytes for "answer". */
    private fun messenger(codec: ValueCodec, sent: ArrayList<Pair<String, Any?>>) = object : Messenger {
        override fun send(channel: String, bytes: ByteArray?, reply: Messenger.Reply?) {
            // Decoding with the same codec the caller used makes sent hold plain values. Whenever
            // a reply is requested, it answers with the encoding of "answer".
            sent.add(channel to codec.decode(bytes))
            reply?.reply(codec.encode("answer"))
        }
    }

    @Test
    fun tileRequestGoesOnTheMapChannel() {
        val sent = ArrayList<Pair<String, Any?>>()
        // ensureInitialized makes the Holder run its factory now, so the callback api already
        // exists when the task runs.
        val map = Holder("map-1") { MapsCallbackApi(messenger(MapsApiCodec, sent), "#7") }.apply { ensureInitialized() }
        // Kind 18 sends the map id, the point and the worker's 3 (decoded as 3L) on a channel name
        // ending in the api's "#7" suffix.
        run(18, TileWorker(map, 3), TilePoint(1, 2))
        val channel = "dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.getTileOverlayTile#7"
        assertEquals(listOf(channel to listOf("map-1", TilePoint(1, 2), 3L)), sent)
    }

    @Test
    fun javaScriptChannelMessageIsPosted() {
        val sent = ArrayList<Pair<String, Any?>>()
        val api = JavaScriptChannel.Api(messenger(ValueCodec(), sent), JavaScriptChannel.Registry())
        val channel = JavaScriptChannel(api)
        // A channel that is not registered makes kind 21 throw IllegalStateException. Once it is
        // registered under 5, the message goes out together with that id.
        assertThrows(IllegalStateException::class.java) { run(21, channel, "hi") }
        api.registry.add(channel, 5)
        run(21, channel, "hi")
        assertEquals(listOf("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannelFlutterApi.postMessage" to listOf(5L, "hi")), sent)
    }

    @Test
    fun signInFutureIsHandedOn() {
        val signIn = SignInDelegate()
        val future = ResultFuture()
        // Kind 19 stores this same future object as the delegate's pending result.
        run(19, signIn, future)
        assertSame(future, signIn.pending)
    }

    @Test
    fun futureRunsItsCallableOnceAndCompletes() {
        // Kind 20 calls the callable and completes the future with its return value, null
        // included.
        fun complete(callable: Callable<Any?>) = ResultFuture().also { run(20, it, callable) }
        assertEquals("v", complete { "v" }.get())
        assertNull(complete { null }.get())
        // A throwing callable completes the future exceptionally, so get wraps the error in an
        // ExecutionException.
        val failure = assertThrows(ExecutionException::class.java) { complete { throw IllegalStateException("x") }.get() }
        assertTrue(failure.cause is IllegalStateException)
        val future = complete { "first" }
        // A second run on a future that has already completed leaves its first value in place.
        run(20, future, Callable { "second" })
        assertEquals("first", future.get())
        var called = false
        val cancelled = ResultFuture().apply { cancel(false) }
        // On a cancelled future the callable is never called, and get throws
        // CancellationException.
        run(20, cancelled, Callable { called = true })
        assertFalse(called)
        assertThrows(CancellationException::class.java) { cancelled.get() }
    }

    @Test
    fun videoEventsReachListenersAndAnalytics() {
        val player = Player()
        val bridge = VideoListenerBridge(VideoListenerBridge.Owner(player))
        val events = ArrayList<List<Any?>>()
        player.listeners.add { id, event -> events.add(listOf(id, event)) }
        player.analytics.addListener { time, id, event -> events.add(listOf(time, id, event)) }
        val size = FrameSize(640, 480)
        // Kind 22 stores the frame size on the player and notifies player listeners with id 25 and
        // a SizeChangedEvent that carries this size.
        run(22, bridge, size)
        assertSame(size, player.frameSize)
        assertEquals(25, events[0][0])
        assertSame(size, (events[0][1] as SizeChangedEvent).size)
        val format = TrackFormat("video/avc", 640, 480)
        // The three-argument constructor, with no kind, stores the format as the player's video
        // format. Analytics then receives event 1017 with a SimpleEvent of kind 13.
        DispatchTask(bridge, format, FormatHints()).run()
        assertSame(format, player.videoFormat)
        assertEquals(listOf(1017, 13), listOf(events[1][1], (events[1][2] as SimpleEvent).kind))
        val period = PeriodId("p").also { player.analytics.periods.readingPeriod = it }
        val stats = DecodeStats()
        // Kind 24 clears videoFormat and sends analytics event 1020. Its EventAction points at the
        // reading period set just above and carries the stats and kind 22.
        run(24, bridge, stats)
        assertNull(player.videoFormat)
        val action = events[2][2] as EventAction
        assertEquals(listOf(1020, period, stats, 22), listOf(events[2][1], action.eventTime.periodId, action.stats, action.kind))
    }

    @Test
    fun scannerRepliesGoToStreamAndPendingResult() {
        val stream = StreamHandler()
        // With no emitter set, kind 25 drops the event, so nothing for "dropped" appears in the
        // expected list.
        run(25, stream, "dropped")
        stream.emitter = calls
        run(25, stream, "event")
        // Kind 26 sends emitError with code MOBILE_SCANNER_BARCODE_ERROR, the message and null
        // details.
        run(26, stream, "bad")
        val scanner = ScanController().apply { pendingResult = calls }
        // Kind 27 sends the same error code and message to the pending result.
        run(27, scanner, "bad")
        // Nothing is recorded for "late", which is why pendingResult is set again before the next
        // run.
        run(28, scanner, listOf("late"))
        scanner.pendingResult = calls
        // Kind 28 replies with a map that names the result "barcode" and puts the list under
        // "data".
        run(28, scanner, listOf("code"))
        // Kind 29 turns CameraStartInfo into the map below: the texture id, a nested width/height
        // size, the torch state and the camera count.
        run(29, calls, CameraStartInfo(1, 640.0, 480.0, 0, 2))
        val started = mapOf("textureId" to 1L, "size" to mapOf("width" to 640.0, "height" to 480.0), "currentTorchState" to 0, "numberOfCameras" to 2)
        assertEquals(
            listOf(
                listOf("emit", "event"),
                listOf("emitError", "MOBILE_SCANNER_BARCODE_ERROR", "bad", null),
                listOf("error", "MOBILE_SCANNER_BARCODE_ERROR", "bad", null),
                listOf("success", mapOf("name" to "barcode", "data" to listOf("code"))),
                listOf("success", started),
            ),
            calls.seen,
        )
    }
}
