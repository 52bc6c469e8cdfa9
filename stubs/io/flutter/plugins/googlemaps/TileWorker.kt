// Stand-ins for the Flutter google_maps plugin's tile overlay parts: TileWorker asks for a tile
// (controller: the map's holder, zoom: the zoom level), TilePoint is the tile asked for, and
// MapsApiCodec the codec that writes tile points beside the plain values.
package io.flutter.plugins.googlemaps

import channel.ValueCodec

import core.Holder

import java.io.DataInputStream
import java.io.DataOutputStream

class TileWorker(@JvmField val controller: Holder, @JvmField val zoom: Int)

data class TilePoint(val x: Long, val y: Long)

object MapsApiCodec : ValueCodec() {
    private const val TILE_POINT = 128

    override fun writeValue(out: DataOutputStream, value: Any?) {
        if (value is TilePoint) {
            out.writeByte(TILE_POINT)
            writeValue(out, listOf(value.x, value.y))
        } else {
            super.writeValue(out, value)
        }
    }

    override fun readValueOfType(type: Int, input: DataInputStream): Any? =
        if (type == TILE_POINT) {
            val fields = readValue(input) as List<*>
            TilePoint(fields[0] as Long, fields[1] as Long)
        } else {
            super.readValueOfType(type, input)
        }
}
