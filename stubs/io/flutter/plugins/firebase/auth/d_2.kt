// Stand-in for the Flutter firebase_auth plugin and its reply, under their shipped short names;
// sign-in is not rebuilt. d_2.b() signs the current user out, d_2.w is the plugin's shared cache;
// s_2 is the reply the engine hands in: a(result) on success, b(error) on failure.
package io.flutter.plugins.firebase.auth

class d_2 {
    @Volatile
    var currentUser: Any? = null

    fun b() {
        currentUser = null
    }

    companion object {
        @JvmField
        val w = HashMap<String, Any?>()
    }
}

interface s_2 {
    fun a(result: Any?)

    fun b(error: Throwable)
}
