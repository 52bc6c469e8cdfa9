// Stand-ins for the Flutter webview plugin's JavaScript channel parts: JavaScriptChannel (api: its
// messenger and instance registry), PostMessageCallback and PostMessageReply, the reply that keeps
// the answer.
package io.flutter.plugins.webviewflutter

import channel.Messenger

import io.flutter.plugin.common.BasicMessageChannel

import java.util.IdentityHashMap

class JavaScriptChannel(@JvmField val api: Api) {
    class Api(@JvmField val messenger: Messenger, @JvmField val registry: Registry)

    /** Gives each added instance its identifier. */
    class Registry {
        private val ids = IdentityHashMap<Any, Long>()

        @Synchronized
        fun add(instance: Any, id: Long) {
            ids[instance] = id
        }

        @Synchronized
        fun identifierOf(instance: Any): Long? = ids[instance]
    }
}

class PostMessageCallback(val kind: Int) {
    @Volatile
    var answer: Any? = null
}

class PostMessageReply(private val target: PostMessageCallback, val kind: Int) : BasicMessageChannel.Reply {
    override fun reply(answer: Any?) {
        target.answer = answer
    }
}
