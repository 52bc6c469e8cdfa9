/*
 * A future settled once through a compare-and-set on state, then released by complete. Whoever
 * settles it swaps state from null with STATE_UPDATER and calls complete, which opens the latch
 * that get waits on and hands queued listeners to their executors. outcome then turns the stored
 * state into a value or an exception.
 */
package future

import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * A future whose state is set once: the value (NULL_RESULT for null), Failed or Cancelled. Whoever
 * sets it calls complete, which wakes the waiting threads and runs the listeners.
 */
abstract class BaseFuture : Future<Any?> {
    @Volatile
    @JvmField
    var state: Any? = null

    private val done = CountDownLatch(1)
    private val listeners = ArrayList<Pair<Runnable, Executor>>()

    /**
     * The latch is checked under the same lock that complete counts it down in, so a listener is
     * either queued before complete copies the list or run here, never both and never neither.
     */
    fun addListener(listener: Runnable, executor: Executor) {
        synchronized(listeners) {
            if (done.count > 0) {
                listeners.add(listener to executor)
                return
            }
        }
        executor.execute(listener)
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        // Only an unset future can be cancelled; a second cancel, or one after a result was set,
        // returns false.
        if (!STATE_UPDATER.compareAndSet(this, null, Cancelled())) {
            return false
        }
        complete(this)
        return true
    }

    override fun isCancelled(): Boolean = state is Cancelled

    /**
     * isDone turns true at the compare-and-set, before complete releases the threads waiting in
     * get.
     */
    override fun isDone(): Boolean = state != null

    override fun get(): Any? {
        done.await()
        return outcome()
    }

    override fun get(timeout: Long, unit: TimeUnit): Any? {
        if (!done.await(timeout, unit)) {
            throw TimeoutException()
        }
        return outcome()
    }

    private fun outcome(): Any? =
        when (val current = state) {
            is Cancelled -> throw CancellationException()
            is Failed -> throw ExecutionException(current.throwable)
            NULL_RESULT -> null
            else -> current
        }

    companion object {
        /** The state of a future whose value is null. */
        @JvmField
        val NULL_RESULT = Any()

        @JvmField
        val STATE_UPDATER: AtomicReferenceFieldUpdater<BaseFuture, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(BaseFuture::class.java, Any::class.java, "state")

        @JvmStatic
        fun complete(future: BaseFuture) {
            val toRun =
                synchronized(future.listeners) {
                    future.done.countDown()
                    ArrayList(future.listeners).also { future.listeners.clear() }
                }
            // Listeners are handed to their executors after the lock is released, so a direct
            // executor runs them without holding it.
            for ((listener, executor) in toRun) {
                executor.execute(listener)
            }
        }
    }
}

/** A future that its maker settles. */
class ResultFuture : BaseFuture()

class Cancelled

class Failed(val throwable: Throwable)
