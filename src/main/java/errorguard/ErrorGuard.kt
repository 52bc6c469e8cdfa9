package errorguard

import java.util.Collections

/**
 * Marks the classes whose code has thrown, so callers can step aside. A class and its instances
 * count as one: a throwable handled for either marks both.
 */
object ErrorGuard {
    private val crashingClasses = Collections.synchronizedSet(HashSet<Class<*>>())

    private fun classOf(o: Any): Class<*> = if (o is Class<*>) o else o.javaClass

    @JvmStatic
    fun isObjectCrashing(o: Any): Boolean = crashingClasses.contains(classOf(o))

    @JvmStatic
    fun handleThrowable(e: Throwable, o: Any) {
        crashingClasses.add(classOf(o))
    }
}
