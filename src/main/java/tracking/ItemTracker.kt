package tracking

import app.task.TrackedItem

/** Tracks items waiting and active, and the items mapped by key. */
class ItemTracker {
    val activeItems = HashSet<TrackedItem>()
    val waitingItems = HashSet<TrackedItem>()
    val itemsByKey = HashMap<Any?, TrackedItem>()

    /** Brings the item in line with the tracker: it is active while the tracker holds it active. */
    @Synchronized
    fun update(item: TrackedItem) {
        item.active = activeItems.contains(item)
    }
}
