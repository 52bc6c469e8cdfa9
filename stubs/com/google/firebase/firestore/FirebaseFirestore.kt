// Stand-in for the Firestore database client, which is not rebuilt: it keeps what DispatchTask
// reads (the Context, the database id, the persistence key and the holder of its SyncClient) and
// answers clearPersistence(), terminate() and waitForPendingWrites() with tasks.
package com.google.firebase.firestore

import android.content.Context

import app.task.DispatchTask

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

import core.Holder

import sync.SyncClient

class FirebaseFirestore(
    @JvmField val context: Context,
    @JvmField val databaseId: String,
    @JvmField val persistenceKey: String,
) {
    @JvmField
    val clientProvider = Holder(databaseId) { SyncClient() }

    private fun client(): SyncClient {
        clientProvider.ensureInitialized()
        return clientProvider.content as SyncClient
    }

    fun clearPersistence(): Task<Void?> {
        val result = TaskCompletionSource<Void?>()
        DispatchTask(1, this, result).run()
        return result.task
    }

    fun terminate(): Task<Void?> {
        val client = client()
        return client.queue.enqueue { client.terminated = true }
    }

    fun waitForPendingWrites(): Task<Void?> {
        val client = client()
        client.checkActive()
        return client.queue.enqueue {}
    }
}

/** The database's error. */
class FirebaseFirestoreException(message: String) : Exception(message)
