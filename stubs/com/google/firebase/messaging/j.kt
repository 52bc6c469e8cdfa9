// Stand-ins for the Firebase messaging parts DispatchTask hands work to, which are not rebuilt:
// j.a(Intent) keeps the intents it is given, o_2.c() gives its value, loaded once.
package com.google.firebase.messaging

import android.content.Intent

import java.util.concurrent.Callable

class j {
    val sent = ArrayList<Intent>()

    @Synchronized
    fun a(intent: Intent) {
        sent.add(intent)
    }
}

class o_2(private val loader: Callable<Any?>) {
    private val value by lazy { loader.call() }

    fun c(): Any? = value
}
