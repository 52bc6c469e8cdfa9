package errors

import io.flutter.plugins.firebase.auth.ResultCallback

object ErrorForwarder {
    /** Hands the exception to the reply as its error. */
    @JvmStatic
    fun forward(reply: ResultCallback, e: Exception) {
        reply.error(e)
    }
}
