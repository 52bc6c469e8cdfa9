package stream

import channel.EventEmitter

/** A stream of events; emitter is null until a listener attaches. */
class StreamHandler {
    @Volatile
    var emitter: EventEmitter? = null
}
