package channel

/** The answer to one method call; the engine hands it in. */
interface MethodResult {
    fun success(value: Any?)

    fun error(code: String?, message: String?, details: Any?)
}

/** Sends events to the listener of a stream; the engine hands it in. */
interface EventEmitter {
    fun emit(event: Any?)

    fun emitError(code: String?, message: String?, details: Any?)
}

/** Sends messages to the engine on named channels; the engine hands it in. */
interface Messenger {
    fun send(channel: String, bytes: ByteArray?, reply: Reply?)

    fun interface Reply {
        fun reply(bytes: ByteArray?)
    }
}
