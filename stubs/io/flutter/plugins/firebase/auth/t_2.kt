// Stand-in for the error class of the Flutter firebase_auth plugin, under its shipped short name:
// an exception with a code (a) and details (b) beside its message.
package io.flutter.plugins.firebase.auth

class t_2(@JvmField val a: String, message: String?, @JvmField val b: Any?) : RuntimeException(message)
