// Stand-in for the Flutter engine's message channel: encodes each message with its codec, sends it
// on the messenger under its name and hands the decoded answer to the reply.
package io.flutter.plugin.common

import channel.Messenger
import channel.ValueCodec

class BasicMessageChannel(
    private val messenger: Messenger,
    private val name: String,
    private val codec: ValueCodec,
    private val taskQueue: Any?,
) {
    fun interface Reply {
        fun reply(answer: Any?)
    }

    fun send(message: Any?, reply: Reply?) {
        messenger.send(name, codec.encode(message), reply?.let { Messenger.Reply { bytes -> it.reply(codec.decode(bytes)) } })
    }
}
