// Stand-in for the Flutter firebase_auth plugin and its result callback; sign-in is not rebuilt.
// AuthPlugin.reset() signs the current user out, AuthPlugin.sharedCache is the plugin's shared
// cache; ResultCallback is what the engine hands in: success(result), or error(error) on failure.
package io.flutter.plugins.firebase.auth

class AuthPlugin {
    @Volatile
    var currentUser: Any? = null

    fun reset() {
        currentUser = null
    }

    companion object {
        @JvmField
        val sharedCache = HashMap<String, Any?>()
    }
}

interface ResultCallback {
    fun success(result: Any?)

    fun error(error: Throwable)
}
