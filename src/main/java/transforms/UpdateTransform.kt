package transforms

import coroutine.Continuation

import kotlin.jvm.functions.Function2

/** Makes new data from the current data through the function. */
class UpdateTransform(
    private val function: Function2<*, *, *>,
    val continuation: Continuation?,
) {
    @Suppress("UNCHECKED_CAST")
    fun apply(data: Any?, continuation: Continuation): Any? =
        (function as Function2<Any?, Continuation, Any?>).invoke(data, continuation)
}
