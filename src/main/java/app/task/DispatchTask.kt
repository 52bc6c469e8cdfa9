package app.task

import analytics.SimpleEvent

import barcode.ScanController

import calls.PendingCall

import camera.CameraStartInfo

import channel.EventEmitter
import channel.Messenger
import channel.MethodResult
import channel.ValueCodec

import core.Holder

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

import handlers.ListHandler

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

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // The kind chosen at construction decides how target and argument are cast. A mismatched
        // pair throws ClassCastException when the task runs.
        when (kind) {
            0 -> {
                val states = target as ItemTracker
                val manager = argument as TrackedItem

                synchronized(states) {
                    // This snapshot is taken before manager moves to the active set, so the loop
                    // below revisits the items that were already active.
                    val copy = HashSet(states.activeItems as HashSet<*>)
                    (states.waitingItems as HashSet<Any?>).remove(manager)
                    (states.activeItems as HashSet<Any?>).add(manager)

                    val owner = manager.binding?.owner
                    // The key mapping is dropped unless the binding has an owner whose state is
                    // retained. A binding with no key leaves the map unchanged.
                    if (owner == null || !(owner.state as ItemState).isRetained()) {
                        if (manager.binding?.key() != null) (states.itemsByKey as HashMap<Any?, Any?>).remove(manager.binding?.key())
                    }

                    // All updates happen under the tracker lock, so the set changes and the
                    // updates are seen together.
                    states.update(manager)
                    for (remaining in copy) {
                        states.update(remaining as TrackedItem)
                    }
                }
            }
            1 -> {
                val task = target as FirebaseFirestore
                val result = argument as TaskCompletionSource<Void?>

                // Only FirebaseFirestoreException is caught here. Any other exception escapes run() and leaves result
                // without a value.
                try {
                    PersistenceFiles.clear(task.context, task.databaseId, task.persistenceKey)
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
                val transmitter = target as IntentHandler
                transmitter.handleIntent(argument as Intent)
            }
            4 -> {
                val cache = target as CachedValue

                val config = argument as TaskCompletionSource<Any?>
                try {
                    config.setResult(cache.get())
                } catch (e: Exception) {
                    config.setException(e)
                }
            }
            5 -> {
                val sizes = target as ProgressiveSource
                val dataSource = sizes.headers
                val itemCount = argument as SeekIndex
                // -9223372036854775807L marks an unset duration
                sizes.seekIndex = if (dataSource == null) itemCount else UnseekableIndex(-9223372036854775807L)
                // The total duration is read from the parsed index even when an unseekable index
                // was installed above.
                sizes.totalDurationUs = itemCount.durationUs()
                // A source counts as live only when its length is unknown and the index reports an
                // unset duration.
                sizes.live = !sizes.lengthKnown && itemCount.durationUs() == -9223372036854775807L

                sizes.dataType = if (sizes.live) 7 else 1
                // The first call finishes preparation. Later calls, once prepared, only report the
                // new duration, seekability and live flag.
                when {
                    sizes.prepared -> sizes.listener.onSourceInfoChanged(
                        sizes.totalDurationUs,
                        itemCount.isSeekable(),
                        sizes.live,
                    )
                    else -> sizes.finishPreparation()
                }
            }
            6 -> {
                val outbound = target as PendingCall
                val consumer = outbound.handler as ListHandler
                val state = outbound.name as String

                val channel = argument as List<*>

                consumer.handle(state, channel)
            }
            7 -> {
                val implementer = target as MethodResult
                val layer = argument as ByteArrayOutputStream
                // The stream's current contents are copied into a byte array, and that array is
                // the reply.
                layer.toByteArray().also { payload -> implementer.success(payload) }
            }
            8 -> {
                val linker = target as UploadQueue
                try {
                    linker.transport.context.withPriority(DeliveryPriority.HIGHEST).also { job ->
                        DeliveryRuntime.getInstance().uploader.upload(job, 1)
                    }
                } catch (e: Exception) {
                }
                // The latch is counted down whether or not the upload threw, so a thread waiting
                // on it is released either way.
                val retry = argument as CountDownLatch
                retry.countDown()
            }
            9 -> {
                val delegate = target as ResultForwarder
                val caller = argument as ArrayList<*>
                delegate.listener.deliver(caller)
            }
            10 -> {
                val iterator = argument as TaskCompletionSource<Void?>
                val connections = target as AuthPlugin
                try {
                    connections.reset()
                    // The shared cache is cleared only when reset() returns normally. On failure it is
                    // kept and the error goes to iterator.
                    AuthPlugin.sharedCache.clear()
                    iterator.setResult(null)
                } catch (e: Exception) {
                    iterator.setException(e)
                }
            }
            11 -> {
                val getter = target as FirestoreApp
                val frame = argument as ResultCallback

                try {
                    Tasks.await(FirestorePlugin.firestoreFor(getter).clearPersistence())
                    frame.success(null)
                } catch (e: Exception) {
                    ErrorForwarder.forward(frame, e)
                }
            }
            12 -> {
                val layer = target as FirestoreApp

                val replies = argument as ResultCallback
                try {
                    val holder = FirestorePlugin.firestoreFor(layer).clientProvider
                    // The operation is only enqueued while holder is locked. The wait happens
                    // after the lock is released, so other callers are not blocked while it runs.
                    val pending = synchronized(holder) {
                        holder.ensureInitialized()
                        val client = holder.content as SyncClient
                        client.checkActive()
                        client.queue.enqueue(ClientOperation(client, 2))
                    }
                    Tasks.await(pending)
                    replies.success(null)
                } catch (e: Exception) {
                    ErrorForwarder.forward(replies, e)
                }
            }
            13 -> {
                val observer = target as Boolean
                val state = argument as ResultCallback
                try {
                    if (observer) {
                        // True selects debug logging and false selects warnings only. The reply is
                        // null on success.
                        Logger.level = Level.DEBUG
                    } else {
                        Logger.level = Level.WARN
                    }
                    state.success(null)
                } catch (e: Exception) {
                    ErrorForwarder.forward(state, e)
                }
            }
            14 -> {
                val construct = target as FirestorePlugin
                val result = argument as TaskCompletionSource<Void?>
                try {
                    val instances = FirestorePlugin.instances
                    // Every registered instance is awaited in turn while the map is locked.
                    // construct.reset() runs only after all of them succeed, and the first failure
                    // skips it and fails result.
                    synchronized(instances) {
                        for (entry in instances.entries) {
                            val instance = entry.key as FirebaseFirestore
                            Tasks.await(instance.terminate())
                            FirestorePlugin.remove(instance)
                        }
                    }
                    construct.reset()
                    result.setResult(null)
                } catch (e: Exception) {
                    result.setException(e)
                }
            }
            15 -> {
                val renderer = target as FirestoreApp
                val replies = argument as ResultCallback
                try {
                    val holder = FirestorePlugin.firestoreFor(renderer).clientProvider
                    val pending = synchronized(holder) {
                        holder.ensureInitialized()
                        val client = holder.content as SyncClient
                        client.checkActive()
                        client.queue.enqueue(ClientOperation(client, 1))
                    }
                    Tasks.await(pending)
                    replies.success(null)
                } catch (e: Exception) {
                    ErrorForwarder.forward(replies, e)
                }
            }
            16 -> {
                val renderer = target as FirestoreApp
                val replies = argument as ResultCallback
                try {
                    Tasks.await(FirestorePlugin.firestoreFor(renderer).waitForPendingWrites())
                    replies.success(null)
                } catch (e: Exception) {
                    ErrorForwarder.forward(replies, e)
                }
            }
            17 -> {
                val setters = target as FirestoreApp
                val handler = argument as ResultCallback
                try {
                    val backend = FirestorePlugin.firestoreFor(setters)
                    Tasks.await(backend.terminate())
                    FirestorePlugin.remove(backend)
                    handler.success(null)
                } catch (e: Exception) {
                    ErrorForwarder.forward(handler, e)
                }
            }
            18 -> {
                val chores = target as TileWorker
                val renderer = chores.controller as Holder
                val cache: Long = chores.zoom.toLong()

                val device = renderer.content as MapsCallbackApi
                // The channel name is the fixed API name with device.channelSuffix appended, so each map
                // instance answers on its own channel.
                val subtype = "dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.getTileOverlayTile" + (device.channelSuffix as String)
                val fetcher = MapsApiCodec
                val bag = device.messenger as Messenger

                val packet = BasicMessageChannel(bag, subtype, fetcher, null)
                val marker = argument as TilePoint
                // The arguments are sent in the order label, tile point, then the zoom widened to a
                // Long.
                packet.send(
                    ArrayList(listOf(renderer.label as String, marker, cache)),
                    ChannelReply(2, chores, subtype),
                )
            }
            19 -> {
                val minion = target as SignInDelegate
                val handle = argument as ResultFuture
                minion.track(handle)
            }
            20 -> {
                val stream: BaseFuture = target as ResultFuture
                val transform = argument as Callable<*>
                if (stream.state !is Cancelled) {
                    try {
                        transform.call().also { result ->
                            if (BaseFuture.STATE_UPDATER.compareAndSet(stream, null, result ?: BaseFuture.NULL_RESULT)) BaseFuture.complete(stream)
                        }
                    } catch (t: Throwable) {
                        // Any Throwable, including errors, is captured as a Failed state and
                        // completes the future instead of escaping run().
                        if (BaseFuture.STATE_UPDATER.compareAndSet(stream, null, Failed(t))) BaseFuture.complete(stream)
                    }
                }
            }
            21 -> {
                val reply = PostMessageCallback(10)
                val worker = target as JavaScriptChannel
                val api = worker.api
                // A channel with no registered identifier throws out of run(), and no message is
                // posted.
                val id = api.registry.identifierOf(worker)
                    ?: throw IllegalStateException("Could not find identifier for JavaScriptChannel.")

                val crafter = ValueCodec()

                val relay = BasicMessageChannel(
                    api.messenger,
                    "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannelFlutterApi.postMessage",
                    crafter,
                    null,
                )
                relay.send(
                    ArrayList(listOf(id, argument as String)),
                    PostMessageReply(reply, 3),
                )
            }
            22 -> {
                val layer = target as VideoListenerBridge
                val core = layer.owner.player

                val size = argument as FrameSize
                core.frameSize = size

                val audioSpec = SizeChangedEvent(size)
                core.listeners.send(25, audioSpec)
            }
            23 -> {
                val layer = target as VideoListenerBridge
                val curve = argument as TrackFormat?
                val core = layer.owner.player

                core.videoFormat = curve
                val animator = core.analytics

                animator.dispatch(animator.currentEventTime(), 1017, SimpleEvent(13))
            }
            24 -> {
                val consumer = target as VideoListenerBridge
                val sequence = argument as DecodeStats
                // Taking and releasing the stats lock makes writes done under that lock visible
                // here before the stats are sent.
                synchronized(sequence) {}

                val core = consumer.owner.player
                val activity = core.analytics

                val frame = activity.eventTimeFor(activity.periods.readingPeriod as PeriodId)
                activity.dispatch(frame, 1020, EventAction(frame, sequence, 22))
                // The format is cleared only after the event carrying the stats has been
                // dispatched.
                core.videoFormat = null
            }
            25 -> {
                val outbound = target as StreamHandler
                // With no listener attached, the event is dropped silently.
                val handler = outbound.emitter as EventEmitter?
                handler?.emit(argument)
            }
            26 -> {
                val layer = target as StreamHandler
                val message = argument as String
                val item = layer.emitter as EventEmitter?
                item?.emitError("MOBILE_SCANNER_BARCODE_ERROR", message, null)
            }
            27 -> {
                val worker = target as ScanController
                val message = argument as String
                val note = worker.pendingResult
                // The pending result is answered at most once. It is cleared afterwards, so a
                // later scan result cannot reach a call that was already answered.
                note?.error("MOBILE_SCANNER_BARCODE_ERROR", message, null)
                worker.pendingResult = null
            }
            28 -> {
                val ship = target as ScanController
                val canvas = ship.pendingResult
                canvas?.success(
                    mapOf("name" to "barcode", "data" to argument as List<*>),
                )
                // As with errors, clearing keeps one method call from receiving two replies.
                ship.pendingResult = null
            }
            else -> {
                val cables = target as MethodResult
                val container = argument as CameraStartInfo
                cables.success(
                    mapOf(
                        "textureId" to container.textureId,
                        "size" to mapOf(
                            "width" to container.width,
                            "height" to container.height,
                        ),
                        "currentTorchState" to container.torchState,
                        "numberOfCameras" to container.cameraCount,
                    ),
                )
            }
        }
    }
}
