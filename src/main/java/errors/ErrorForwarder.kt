package errors

import io.flutter.plugins.firebase.auth.s_2

object ErrorForwarder {
    /** Hands the exception to the reply as its error. */
    @JvmStatic
    fun forward(reply: s_2, e: Exception) {
        reply.b(e)
    }
}
