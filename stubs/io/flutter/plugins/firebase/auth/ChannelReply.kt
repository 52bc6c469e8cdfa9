// Stand-in for a generated Flutter plugin reply: keeps the answer that came back for its owner on
// its channel.
package io.flutter.plugins.firebase.auth

import io.flutter.plugin.common.BasicMessageChannel

class ChannelReply(val kind: Int, val owner: Any?, val channelName: String) : BasicMessageChannel.Reply {
    @Volatile
    var answer: Any? = null

    override fun reply(answer: Any?) {
        this.answer = answer
    }
}
