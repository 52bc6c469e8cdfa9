package player

import analytics.AnalyticsCollector

import format.FrameSize
import format.TrackFormat

import java.util.concurrent.CopyOnWriteArrayList

/** The player's video state, its listeners and its analytics. */
class Player {
    @Volatile
    var frameSize: FrameSize? = null

    @Volatile
    var videoFormat: TrackFormat? = null

    val listeners = ListenerSet()
    val analytics = AnalyticsCollector()
}

/** The listeners the app added; send hands each the event. */
class ListenerSet {
    private val listeners = CopyOnWriteArrayList<Listener>()

    fun add(listener: Listener) {
        listeners.add(listener)
    }

    fun send(eventId: Int, event: Any?) {
        for (listener in listeners) {
            listener.onEvent(eventId, event)
        }
    }

    fun interface Listener {
        fun onEvent(eventId: Int, event: Any?)
    }
}

class SizeChangedEvent(val size: FrameSize)

/** How the decoder did: frames rendered and dropped, written under its lock. */
class DecodeStats {
    var renderedFrames = 0
    var droppedFrames = 0
}

/** What the renderer knew of a format beside the format itself. */
class FormatHints
