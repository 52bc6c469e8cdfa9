// Stand-in for the Firestore database client, which is not rebuilt: it keeps what DispatchTask
// reads (b: the Context, c: the database id, d: the persistence key, k: the holder of its
// SyncClient) and answers a() (clear persistence), j() (terminate) and l() (wait for the queue)
// with tasks.
package com.google.firebase.firestore

import android.content.Context

import app.task.DispatchTask

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

import core.Holder

import sync.SyncClient

class FirebaseFirestore(@JvmField val b: Context, @JvmField val c: String, @JvmField val d: String) {
    @JvmField
    val k = Holder(c) { SyncClient() }

    private fun client(): SyncClient {
        k.ensureInitialized()
        return k.content as SyncClient
    }

    fun a(): Task<Void?> {
        val result = TaskCompletionSource<Void?>()
        DispatchTask(1, this, result).run()
        return result.task
    }

    fun j(): Task<Void?> {
        val client = client()
        return client.queue.enqueue { client.terminated = true }
    }

    fun l(): Task<Void?> {
        val client = client()
        client.checkActive()
        return client.queue.enqueue {}
    }
}

/** The database's error. */
class I_2(message: String) : Exception(message)
