// Stand-in for a generated Flutter plugin reply, under its shipped short name: keeps the answer
// that came back for its owner on its channel.
package io.flutter.plugins.firebase.auth

import com.google.firebase.messaging.u_2

class e_2(val kind: Int, val owner: Any?, val channelName: String) : u_2.Reply {
    @Volatile
    var answer: Any? = null

    override fun reply(answer: Any?) {
        this.answer = answer
    }
}
