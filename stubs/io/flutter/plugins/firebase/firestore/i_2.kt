// Stand-ins for the Flutter cloud_firestore plugin, under its shipped short names: i_2 the plugin
// (c gives the database for an app, v the open databases, a drops one, h resets the plugin), s_2
// the app a call names.
package io.flutter.plugins.firebase.firestore

import android.content.Context

import com.google.firebase.firestore.FirebaseFirestore

import java.util.concurrent.ConcurrentHashMap

class i_2 {
    @Volatile
    var resets = 0

    fun h() {
        resets++
    }

    companion object {
        /** The open databases and the apps they belong to; safe to change while walked. */
        @JvmField
        val v = ConcurrentHashMap<FirebaseFirestore, s_2>()

        @JvmStatic
        @Synchronized
        fun c(app: s_2): FirebaseFirestore =
            v.entries.firstOrNull { it.value == app }?.key
                ?: FirebaseFirestore(app.context, app.databaseId, app.appName).also { v[it] = app }

        @JvmStatic
        fun a(instance: FirebaseFirestore) {
            v.remove(instance)
        }
    }
}

data class s_2(val context: Context, val appName: String, val databaseId: String)
