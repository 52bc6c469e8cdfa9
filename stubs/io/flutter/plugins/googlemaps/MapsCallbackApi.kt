// Stand-in for a map's messaging handle of the Flutter google_maps plugin: its messenger and its
// channel suffix.
package io.flutter.plugins.googlemaps

import channel.Messenger

class MapsCallbackApi(@JvmField val messenger: Messenger, @JvmField val channelSuffix: String)
