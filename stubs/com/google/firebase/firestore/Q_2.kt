// Stand-ins for the Firestore client's main loop (Q_2) and the keys handed to it (U_2), which are
// not rebuilt: Q_2.b.b.c(keys) keeps the keys in the order they came.
package com.google.firebase.firestore

class Q_2 {
    @JvmField
    val b = Loop()

    class Loop {
        @JvmField
        val b = Keys()
    }

    class Keys {
        val received = ArrayList<U_2>()

        @Synchronized
        fun c(keys: U_2) {
            received.add(keys)
        }
    }
}

class U_2(val keys: List<String>)
