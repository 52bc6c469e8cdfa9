// Stand-ins for the Flutter webview plugin's JavaScript channel parts, under their shipped short
// names: E_2 a channel (c: its api), the api (a: the messenger, b: the instance registry), a_2 and
// p_2 the reply that keeps the answer.
package io.flutter.plugins.webviewflutter

import channel.Messenger

import com.google.firebase.messaging.u_2

import java.util.IdentityHashMap

class E_2(@JvmField val c: Api) {
    class Api(@JvmField val a: Messenger, @JvmField val b: Registry)

    /** Gives each added instance its identifier. */
    class Registry {
        private val ids = IdentityHashMap<Any, Long>()

        @Synchronized
        fun add(instance: Any, id: Long) {
            ids[instance] = id
        }

        @Synchronized
        fun e(instance: Any): Long? = ids[instance]
    }
}

class a_2(val kind: Int) {
    @Volatile
    var answer: Any? = null
}

class p_2(private val target: a_2, val kind: Int) : u_2.Reply {
    override fun reply(answer: Any?) {
        target.answer = answer
    }
}
