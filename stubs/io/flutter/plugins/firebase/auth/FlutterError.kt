// Stand-in for the error class of the Flutter firebase_auth plugin: an exception with a code and
// details beside its message.
package io.flutter.plugins.firebase.auth

class FlutterError(@JvmField val code: String, message: String?, @JvmField val details: Any?) : RuntimeException(message)
