// Stand-in for the Flutter google_sign_in plugin's sign-in helper. Sign-in is not rebuilt: track
// keeps the future that the sign-in would settle.
package io.flutter.plugins.googlesignin

import future.ResultFuture

class SignInDelegate {
    @Volatile
    var pending: ResultFuture? = null

    fun track(future: ResultFuture) {
        pending = future
    }
}
