package results

/** Hands result lists on to its listener. */
class ResultForwarder(val listener: Listener) {
    fun interface Listener {
        fun deliver(list: List<*>)
    }
}
