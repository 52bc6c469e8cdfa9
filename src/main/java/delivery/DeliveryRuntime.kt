package delivery

import reporting.TransportContext

/** Holds the uploader reports go out through. */
class DeliveryRuntime private constructor() {
    val uploader = Uploader()

    companion object {
        private val instance = DeliveryRuntime()

        @JvmStatic
        fun getInstance(): DeliveryRuntime = instance
    }
}

/** Where the uploader sends events. */
fun interface Backend {
    fun send(context: TransportContext, events: List<Any?>)
}

/** Keeps events until upload sends them to the backend. */
class Uploader {
    @Volatile
    var backend: Backend = InMemoryBackend()

    private val pending = HashMap<String, MutableList<Any?>>()

    @Synchronized
    fun schedule(context: TransportContext, event: Any?) {
        pending.getOrPut(context.backendName) { ArrayList() }.add(event)
    }

    /** Sends what is pending for the context's backend; events stay pending when sending fails. */
    @Synchronized
    fun upload(context: TransportContext, attempt: Int) {
        val events = pending[context.backendName] ?: return
        backend.send(context, events)
        pending.remove(context.backendName)
    }
}
