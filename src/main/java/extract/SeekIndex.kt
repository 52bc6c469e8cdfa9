package extract

/** Where a stream can be sought to, and for how long it runs; extractors hand it in. */
interface SeekIndex {
    fun durationUs(): Long

    fun isSeekable(): Boolean
}

class UnseekableIndex(private val durationUs: Long) : SeekIndex {
    override fun durationUs(): Long = durationUs

    override fun isSeekable(): Boolean = false
}
