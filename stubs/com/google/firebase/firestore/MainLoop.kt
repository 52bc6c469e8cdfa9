// Stand-ins for the Firestore client's main loop and the keys handed to it, which are not
// rebuilt: MainLoop.worker.receiver.receive(keys) keeps the keys in the order they came.
package com.google.firebase.firestore

class MainLoop {
    @JvmField
    val worker = Worker()

    class Worker {
        @JvmField
        val receiver = KeyReceiver()
    }

    class KeyReceiver {
        val received = ArrayList<Keys>()

        @Synchronized
        fun receive(keys: Keys) {
            received.add(keys)
        }
    }
}

class Keys(val keys: List<String>)
