// Stand-ins for the Firebase messaging parts DispatchTask hands work to, which are not rebuilt:
// IntentHandler.handleIntent(Intent) keeps the intents it is given, CachedValue.get() gives its
// value, loaded once.
package com.google.firebase.messaging

import android.content.Intent

import java.util.concurrent.Callable

class IntentHandler {
    val sent = ArrayList<Intent>()

    @Synchronized
    fun handleIntent(intent: Intent) {
        sent.add(intent)
    }
}

class CachedValue(private val loader: Callable<Any?>) {
    private val value by lazy { loader.call() }

    fun get(): Any? = value
}
