// Stand-in for the Flutter engine's message channel, under the short name the code imports it by:
// encodes each message with its codec, sends it on the messenger under its name and hands the
// decoded answer to the reply.
package com.google.firebase.messaging

import channel.Messenger
import channel.ValueCodec

class u_2(
    private val messenger: Messenger,
    private val name: String,
    private val codec: ValueCodec,
    private val taskQueue: Any?,
) {
    fun interface Reply {
        fun reply(answer: Any?)
    }

    fun I(message: Any?, reply: Reply?) {
        messenger.send(name, codec.encode(message), reply?.let { Messenger.Reply { bytes -> it.reply(codec.decode(bytes)) } })
    }
}
