package app.task

/** An item an ItemTracker moves from waiting to active; its binding ties it to an owner and key. */
class TrackedItem(val binding: Binding?) {
    /** Whether the tracker last saw it active. */
    @Volatile
    var active = false

    class Binding(val owner: Owner?, private val key: Any?) {
        fun key(): Any? = key
    }

    class Owner(@Volatile var state: ItemState)
}

enum class ItemState {
    RELEASED,
    RETAINED,
    ;

    /** A retained owner keeps its item's key mapping. */
    fun isRetained(): Boolean = this == RETAINED
}
