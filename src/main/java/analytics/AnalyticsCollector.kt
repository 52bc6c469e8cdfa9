package analytics

import android.os.SystemClock

import media.PeriodId
import media.PeriodQueue

import java.util.concurrent.CopyOnWriteArrayList

/** Stamps player events with their time and period and hands them to its listeners. */
class AnalyticsCollector {
    val periods = PeriodQueue()
    private val listeners = CopyOnWriteArrayList<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun currentEventTime(): EventTime = eventTimeFor(periods.readingPeriod)

    fun eventTimeFor(periodId: PeriodId?): EventTime = EventTime(SystemClock.elapsedRealtime(), periodId)

    fun dispatch(eventTime: EventTime, eventId: Int, event: Any?) {
        for (listener in listeners) {
            listener.onEvent(eventTime, eventId, event)
        }
    }

    fun interface Listener {
        fun onEvent(eventTime: EventTime, eventId: Int, event: Any?)
    }
}

data class EventTime(val realtimeMs: Long, val periodId: PeriodId?)

/** An event known by its kind alone. */
class SimpleEvent(val kind: Int)
