package core

/** Holds content under a label, made once by its factory. */
class Holder(val label: Any?, private val factory: () -> Any?) {
    @Volatile
    var content: Any? = null
        private set

    @Synchronized
    fun ensureInitialized() {
        if (content == null) {
            content = factory()
        }
    }
}
