// Stand-in for a map's messaging handle of the Flutter google_maps plugin, under the short name the
// code imports it by: its messenger (b) and its channel suffix (c).
package androidx.camera.core.impl

import channel.Messenger

class E_2(@JvmField val b: Messenger, @JvmField val c: String)
