// Stand-ins for the Flutter cloud_firestore plugin: FirestorePlugin (firestoreFor gives the
// database for an app, instances holds the open databases, remove drops one, reset resets the
// plugin), and FirestoreApp, the app a call names.
package io.flutter.plugins.firebase.firestore

import android.content.Context

import com.google.firebase.firestore.FirebaseFirestore

import java.util.concurrent.ConcurrentHashMap

class FirestorePlugin {
    @Volatile
    var resets = 0

    fun reset() {
        resets++
    }

    companion object {
        /** The open databases and the apps they belong to; safe to change while walked. */
        @JvmField
        val instances = ConcurrentHashMap<FirebaseFirestore, FirestoreApp>()

        @JvmStatic
        @Synchronized
        fun firestoreFor(app: FirestoreApp): FirebaseFirestore =
            instances.entries.firstOrNull { it.value == app }?.key
                ?: FirebaseFirestore(app.context, app.databaseId, app.appName).also { instances[it] = app }

        @JvmStatic
        fun remove(instance: FirebaseFirestore) {
            instances.remove(instance)
        }
    }
}

data class FirestoreApp(val context: Context, val appName: String, val databaseId: String)
