package media

import extract.SeekIndex

/** A media source read from start to end, prepared once its seek index is known. */
class ProgressiveSource(val listener: Listener, val headers: Any? = null) {
    var seekIndex: SeekIndex? = null
    var totalDurationUs = -9223372036854775807L
    var live = false
    var lengthKnown = false
    var dataType = 1
    var prepared = false
        private set

    fun finishPreparation() {
        prepared = true
        listener.onPrepared(this)
    }

    /** Told when the source is prepared and when its duration, seekability or live flag change. */
    interface Listener {
        fun onPrepared(source: ProgressiveSource)

        fun onSourceInfoChanged(durationUs: Long, seekable: Boolean, live: Boolean)
    }
}

data class PeriodId(val uid: Any)

/** The periods of the playlist the player holds; readingPeriod is the one being read. */
class PeriodQueue {
    @Volatile
    var readingPeriod: PeriodId? = null
}
