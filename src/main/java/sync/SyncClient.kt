package sync

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.concurrent.Executors

/** The client that keeps a database in sync; it runs its operations on its own queue. */
class SyncClient {
    val queue = OperationQueue()

    @Volatile
    var networkEnabled = true

    @Volatile
    var terminated = false

    fun checkActive() {
        if (terminated) {
            throw IllegalStateException("The client has already been terminated")
        }
    }

    /** Runs operations one at a time on a thread of its own. */
    class OperationQueue {
        private val executor =
            Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "sync-queue").apply { isDaemon = true } }

        /** A task that completes once the operation has run. */
        fun enqueue(operation: Runnable): Task<Void?> =
            Tasks.call(executor) {
                operation.run()
                null
            }
    }
}

/** One of the client's network operations: code 1 enables the network, code 2 disables it. */
class ClientOperation(private val client: SyncClient, private val code: Int) : Runnable {
    override fun run() {
        when (code) {
            1 -> client.networkEnabled = true
            2 -> client.networkEnabled = false
        }
    }
}
