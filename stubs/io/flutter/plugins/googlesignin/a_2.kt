// Stand-in for the Flutter google_sign_in plugin's sign-in helper, under its shipped short name.
// Sign-in is not rebuilt: b keeps the future that the sign-in would settle.
package io.flutter.plugins.googlesignin

import future.ResultFuture

class a_2 {
    @Volatile
    var pending: ResultFuture? = null

    fun b(future: ResultFuture) {
        pending = future
    }
}
