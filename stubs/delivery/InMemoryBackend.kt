// Stand-in for the remote backend that uploaded reports go to, which can't be had here: it keeps
// what it is sent in memory.
package delivery

import reporting.TransportContext

class InMemoryBackend : Backend {
    val received = ArrayList<Pair<TransportContext, List<Any?>>>()

    @Synchronized
    override fun send(context: TransportContext, events: List<Any?>) {
        received.add(context to events)
    }
}
