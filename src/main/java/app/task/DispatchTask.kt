/*
 * Runs one of many unrelated small jobs as a Runnable, picked by the integer kind, with target and
 * argument holding the objects that job needs. run() casts both fields to the types its branch
 * expects, so each kind must be built with matching target and argument types, or the cast throws
 * ClassCastException. The branches clear or stop Firestore state and report through a
 * TaskCompletionSource or ResultCallback, send Flutter channel messages and scanner or camera
 * replies, update player and analytics state, and complete a future. Several branches block in
 * Tasks.await, and any kind above 28 is handled as a camera start reply.
 */
package app.task

import analytics.SimpleEvent

import barcode.ScanController

import calls.PendingCall

import camera.CameraStartInfo

import channel.MethodResult
import channel.ValueCodec

import delivery.DeliveryRuntime

import errors.ErrorForwarder

import extract.SeekIndex
import extract.UnseekableIndex

import format.FrameSize
import format.TrackFormat

import future.BaseFuture
import future.Cancelled
import future.Failed
import future.ResultFuture

import logging.Level
import logging.Logger

import media.PeriodId
import media.ProgressiveSource

import player.DecodeStats
import player.FormatHints
import player.SizeChangedEvent

import priority.DeliveryPriority

import reporting.UploadQueue

import results.ResultForwarder

import storage.PersistenceFiles

import stream.StreamHandler

import support.EventAction

import sync.ClientOperation
import sync.SyncClient

import tracking.ItemTracker

import video.VideoListenerBridge

import android.content.Intent

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Keys
import com.google.firebase.firestore.MainLoop
import com.google.firebase.messaging.CachedValue
import com.google.firebase.messaging.IntentHandler

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.firebase.auth.AuthPlugin
import io.flutter.plugins.firebase.auth.ChannelReply
import io.flutter.plugins.firebase.auth.ResultCallback
import io.flutter.plugins.firebase.firestore.FirestoreApp
import io.flutter.plugins.firebase.firestore.FirestorePlugin
import io.flutter.plugins.googlemaps.MapsApiCodec
import io.flutter.plugins.googlemaps.MapsCallbackApi
import io.flutter.plugins.googlemaps.TilePoint
import io.flutter.plugins.googlemaps.TileWorker
import io.flutter.plugins.googlesignin.SignInDelegate
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import io.flutter.plugins.webviewflutter.PostMessageCallback
import io.flutter.plugins.webviewflutter.PostMessageReply

import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

/**
* Represents a dispatcher that handles internal work.
*/
class DispatchTask(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {

    // The third argument is not used.
    constructor(bridge: VideoListenerBridge, format: TrackFormat, hints: FormatHints) : this(23, bridge, format)

    /**
     * Every branch reads only target and argument and creates nothing else that lives after it, so
     * the same instance can be run again with the same effect, apart from state that the called
     * objects change.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                // Runs under the tracker's monitor, so the move from waitingItems to activeItems
                // and the updates that follow are seen as one step by other code that locks the
                // tracker.
                val tracker = target as ItemTracker
                val item = argument as TrackedItem

                synchronized(tracker) {
                    // This snapshot is taken before item moves to the active set, so the loop
                    // below revisits the items that were already active.
                    val copy = HashSet(tracker.activeItems)
                    tracker.waitingItems.remove(item)
                    tracker.activeItems.add(item)

                    val owner = item.binding?.owner
                    // The key entry is dropped when the item has no owner or its owner's state is
                    // not retained. A retained owner keeps its itemsByKey entry.
                    if (owner == null || !owner.state.isRetained()) {
                        if (item.binding?.key() != null) tracker.itemsByKey.remove(item.binding?.key())
                    }

                    // The moved item is updated first, then every item that was active before it,
                    // each one time.
                    tracker.update(item)
                    for (remaining in copy) {
                        tracker.update(remaining)
                    }
                }
            }
            1 -> {
                val firestore = target as FirebaseFirestore
                val result = argument as TaskCompletionSource<Void?>

                // Only FirebaseFirestoreException is caught here. Any other exception escapes
                // run() and leaves result without a value.
                try {
                    PersistenceFiles.clear(firestore.context, firestore.databaseId, firestore.persistenceKey)
                    result.setResult(null)
                } catch (e: FirebaseFirestoreException) {
                    result.setException(e)
                }
            }
            2 -> {
                val mainLoop = target as MainLoop
                val keys = argument as Keys
                mainLoop.worker.receiver.receive(keys)
            }
            3 -> {
                val handler = target as IntentHandler
                handler.handleIntent(argument as Intent)
            }
            4 -> {
                val cache = target as CachedValue

                // Any Exception from cache.get() goes to result instead of escaping run(), so a
                // waiter on the task always gets either a value or that error.
                val result = argument as TaskCompletionSource<Any?>
                try {
                    result.setResult(cache.get())
                } catch (e: Exception) {
                    result.setException(e)
                }
            }
            5 -> {
                val source = target as ProgressiveSource
                val headers = source.headers
                val seekIndex = argument as SeekIndex
                // -9223372036854775807L marks an unset duration
                source.seekIndex = if (headers == null) seekIndex else UnseekableIndex(-9223372036854775807L)
                source.totalDurationUs = seekIndex.durationUs()
                // Live needs both an unknown length and an unset duration. For example,
                // lengthKnown false with durationUs of -9223372036854775807 gives live true and
                // dataType 7, while any real duration gives false and 1.
                source.live = !source.lengthKnown && seekIndex.durationUs() == -9223372036854775807L

                source.dataType = if (source.live) 7 else 1
                // A source that is already prepared only reports the new info to its listener.
                // Otherwise preparation is finished here.
                when {
                    source.prepared -> source.listener.onSourceInfoChanged(
                        source.totalDurationUs,
                        seekIndex.isSeekable(),
                        source.live,
                    )
                    else -> source.finishPreparation()
                }
            }
            6 -> {
                val call = target as PendingCall
                val handler = call.handler
                val name = call.name

                val list = argument as List<*>

                // The handler gets the call's own name together with the argument list, in that
                // order.
                handler.handle(name, list)
            }
            7 -> {
                val result = target as MethodResult
                val stream = argument as ByteArrayOutputStream
                // The whole buffered output is sent as one byte array, so the stream should be
                // fully written before this runs.
                result.success(stream.toByteArray())
            }
            8 -> {
                val uploadQueue = target as UploadQueue
                try {
                    uploadQueue.transport.context.withPriority(DeliveryPriority.HIGHEST).also { context ->
                        DeliveryRuntime.getInstance().uploader.upload(context, 1)
                    }
                } catch (e: Exception) {
                }
                // The latch is counted down after the upload attempt even when that attempt throws
                // an Exception, so a thread waiting on it is released whether the upload worked or
                // not.
                val latch = argument as CountDownLatch
                latch.countDown()
            }
            9 -> {
                val forwarder = target as ResultForwarder
                val list = argument as ArrayList<*>
                // The list is handed to the listener as it is, with no copy or check.
                forwarder.listener.deliver(list)
            }
            10 -> {
                val result = argument as TaskCompletionSource<Void?>
                val plugin = target as AuthPlugin
                try {
                    plugin.reset()
                    // The shared cache is cleared only when reset() returns normally. On failure it
                    // is kept and the error goes to result.
                    AuthPlugin.sharedCache.clear()
                    result.setResult(null)
                } catch (e: Exception) {
                    result.setException(e)
                }
            }
            11 -> {
                val app = target as FirestoreApp
                val callback = argument as ResultCallback

                try {
                    // Tasks.await blocks this thread until the task completes and throws when
                    // called on the main thread, so this kind and the others that await must run
                    // on a background thread. A failed task comes back as an exception that goes
                    // to ErrorForwarder.
                    Tasks.await(FirestorePlugin.firestoreFor(app).clearPersistence())
                    callback.success(null)
                } catch (e: Exception) {
                    ErrorForwarder.forward(callback, e)
                }
            }
            12 -> {
                val app = target as FirestoreApp

                val callback = argument as ResultCallback
                try {
                    val provider = FirestorePlugin.firestoreFor(app).clientProvider
                    // The operation is only enqueued while provider is locked. The wait happens
                    // after the lock is released, so other callers are not blocked while it runs.
                    val pending = synchronized(provider) {
                        provider.ensureInitialized()
                        val client = provider.content as SyncClient
                        client.checkActive()
                        client.queue.enqueue(ClientOperation(client, 2))
                    }
                    Tasks.await(pending)
                    callback.success(null)
                } catch (e: Exception) {
                    ErrorForwarder.forward(callback, e)
                }
            }
            13 -> {
                val debug = target as Boolean
                val callback = argument as ResultCallback
                try {
                    if (debug) {
                        // true selects DEBUG and false selects WARN. The level is a shared static,
                        // so the change affects all later logging.
                        Logger.level = Level.DEBUG
                    } else {
                        Logger.level = Level.WARN
                    }
                    callback.success(null)
                } catch (e: Exception) {
                    ErrorForwarder.forward(callback, e)
                }
            }
            14 -> {
                val plugin = target as FirestorePlugin
                val result = argument as TaskCompletionSource<Void?>
                try {
                    val instances = FirestorePlugin.instances
                    // Every registered instance is awaited in turn while the map is locked.
                    // plugin.reset() runs only after all of them succeed, and the first failure
                    // skips it and fails result.
                    synchronized(instances) {
                        for (entry in instances.entries) {
                            val instance = entry.key
                            Tasks.await(instance.terminate())
                            FirestorePlugin.remove(instance)
                        }
                    }
                    // Reached only when every instance in the loop terminated without error,
                    // because the first failure jumps to the catch.
                    plugin.reset()
                    result.setResult(null)
                } catch (e: Exception) {
                    result.setException(e)
                }
            }
            15 -> {
                val app = target as FirestoreApp
                val callback = argument as ResultCallback
                try {
                    val provider = FirestorePlugin.firestoreFor(app).clientProvider
                    // Same locking and waiting pattern as kind 12, but it enqueues a
                    // ClientOperation built with 1 instead of 2.
                    val pending = synchronized(provider) {
                        provider.ensureInitialized()
                        val client = provider.content as SyncClient
                        client.checkActive()
                        client.queue.enqueue(ClientOperation(client, 1))
                    }
                    Tasks.await(pending)
                    callback.success(null)
                } catch (e: Exception) {
                    ErrorForwarder.forward(callback, e)
                }
            }
            16 -> {
                val app = target as FirestoreApp
                val callback = argument as ResultCallback
                try {
                    // The callback is answered only after the pending-writes task completes, so
                    // success means those writes have finished.
                    Tasks.await(FirestorePlugin.firestoreFor(app).waitForPendingWrites())
                    callback.success(null)
                } catch (e: Exception) {
                    ErrorForwarder.forward(callback, e)
                }
            }
            17 -> {
                val app = target as FirestoreApp
                val callback = argument as ResultCallback
                try {
                    val firestore = FirestorePlugin.firestoreFor(app)
                    // The instance is removed from the plugin only after terminate() completes. A
                    // failed terminate leaves it registered and reports the error.
                    Tasks.await(firestore.terminate())
                    FirestorePlugin.remove(firestore)
                    callback.success(null)
                } catch (e: Exception) {
                    ErrorForwarder.forward(callback, e)
                }
            }
            18 -> {
                val worker = target as TileWorker
                // controller.content and controller.label are cast to MapsCallbackApi and String,
                // so both must hold those types by the time this runs.
                val controller = worker.controller

                val api = controller.content as MapsCallbackApi
                // The channel name is the fixed API name with api.channelSuffix appended, so each
                // map instance answers on its own channel.
                val channelName = "dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.getTileOverlayTile" + api.channelSuffix

                val channel = BasicMessageChannel(api.messenger, channelName, MapsApiCodec, null)
                val point = argument as TilePoint
                // The arguments are sent in the order label, tile point, then the zoom widened to a
                // Long.
                channel.send(
                    ArrayList(listOf(controller.label as String, point, worker.zoom.toLong())),
                    ChannelReply(2, worker, channelName),
                )
            }
            19 -> {
                val delegate = target as SignInDelegate
                val future = argument as ResultFuture
                // The future is passed to the delegate, and what the delegate does with it decides
                // how the future completes.
                delegate.track(future)
            }
            20 -> {
                val future = target as ResultFuture
                val callable = argument as Callable<*>
                // A cancelled future skips the callable entirely. Any other state runs it, and the
                // result is stored only if the state is still null at that moment.
                if (future.state !is Cancelled) {
                    try {
                        callable.call().also { result ->
                            if (BaseFuture.STATE_UPDATER.compareAndSet(future, null, result ?: BaseFuture.NULL_RESULT)) BaseFuture.complete(future)
                        }
                    } catch (t: Throwable) {
                        // Every Throwable, Errors included, is stored as Failed under the same
                        // rule, so a failure in the callable never escapes run().
                        if (BaseFuture.STATE_UPDATER.compareAndSet(future, null, Failed(t))) BaseFuture.complete(future)
                    }
                }
            }
            21 -> {
                val callback = PostMessageCallback(10)
                val javaScriptChannel = target as JavaScriptChannel
                val api = javaScriptChannel.api
                // Without a registered identifier the exception escapes run() and no message is
                // sent.
                val id = api.registry.identifierOf(javaScriptChannel)
                    ?: throw IllegalStateException("Could not find identifier for JavaScriptChannel.")

                val channel = BasicMessageChannel(
                    api.messenger,
                    "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannelFlutterApi.postMessage",
                    ValueCodec(),
                    null,
                )
                // The payload is the channel's identifier, then the message text.
                channel.send(
                    ArrayList(listOf(id, argument as String)),
                    PostMessageReply(callback, 3),
                )
            }
            22 -> {
                val bridge = target as VideoListenerBridge
                val player = bridge.owner.player

                val size = argument as FrameSize
                // The size is stored on the player before listeners are notified, so a listener
                // that reads player.frameSize sees the new value.
                player.frameSize = size

                player.listeners.send(25, SizeChangedEvent(size))
            }
            23 -> {
                val bridge = target as VideoListenerBridge
                val format = argument as TrackFormat?
                val player = bridge.owner.player

                // Kind 23 is also what the three-argument constructor builds, and format may be
                // null here.
                player.videoFormat = format
                val analytics = player.analytics

                analytics.dispatch(analytics.currentEventTime(), 1017, SimpleEvent(13))
            }
            24 -> {
                val bridge = target as VideoListenerBridge
                val stats = argument as DecodeStats
                synchronized(stats) {}

                val player = bridge.owner.player
                val analytics = player.analytics

                // The event time comes from the period being read, and videoFormat is cleared only
                // after the event is dispatched with these stats.
                val eventTime = analytics.eventTimeFor(analytics.periods.readingPeriod as PeriodId)
                analytics.dispatch(eventTime, 1020, EventAction(eventTime, stats, 22))
                player.videoFormat = null
            }
            25 -> {
                val stream = target as StreamHandler
                val emitter = stream.emitter
                // When the handler has no emitter, the value is dropped with no error.
                emitter?.emit(argument)
            }
            26 -> {
                val stream = target as StreamHandler
                val message = argument as String
                val emitter = stream.emitter
                // The error goes out through the stream with a fixed code, the given message and
                // no details.
                emitter?.emitError("MOBILE_SCANNER_BARCODE_ERROR", message, null)
            }
            27 -> {
                val scanner = target as ScanController
                val message = argument as String
                val result = scanner.pendingResult
                result?.error("MOBILE_SCANNER_BARCODE_ERROR", message, null)
                // pendingResult is cleared after replying so the same result is never answered
                // twice. When it was already null, nothing is sent and it stays null.
                scanner.pendingResult = null
            }
            28 -> {
                val scanner = target as ScanController
                val result = scanner.pendingResult
                // Scanned data is wrapped in a map with name "barcode", and the argument list is
                // sent without a copy.
                result?.success(
                    mapOf("name" to "barcode", "data" to argument as List<*>),
                )
                scanner.pendingResult = null
            }
            else -> {
                // Every kind not matched above lands here, so a wrong kind value is read as a
                // camera start and its fields fail the casts unless they happen to match. The
                // reply nests width and height under "size" next to the texture id, torch state
                // and camera count.
                val result = target as MethodResult
                val info = argument as CameraStartInfo
                result.success(
                    mapOf(
                        "textureId" to info.textureId,
                        "size" to mapOf(
                            "width" to info.width,
                            "height" to info.height,
                        ),
                        "currentTorchState" to info.torchState,
                        "numberOfCameras" to info.cameraCount,
                    ),
                )
            }
        }
    }
}
