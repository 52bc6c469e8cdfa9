// Stand-ins for the Flutter google_maps plugin's tile overlay parts, under their shipped short
// names: W_2 a tile provider (f: the map's holder, c: its number), F_2 a tile request, and v_2.d
// the codec that writes tile requests beside the plain values.
package io.flutter.plugins.googlemaps

import channel.ValueCodec

import core.Holder

import java.io.DataInputStream
import java.io.DataOutputStream

class W_2(@JvmField val f: Holder, @JvmField val c: Int)

data class F_2(val x: Long, val y: Long, val zoom: Long)

object v_2 {
    private const val TILE_REQUEST = 128

    @JvmField
    val d: ValueCodec =
        object : ValueCodec() {
            override fun writeValue(out: DataOutputStream, value: Any?) {
                if (value is F_2) {
                    out.writeByte(TILE_REQUEST)
                    writeValue(out, listOf(value.x, value.y, value.zoom))
                } else {
                    super.writeValue(out, value)
                }
            }

            override fun readValueOfType(type: Int, input: DataInputStream): Any? =
                if (type == TILE_REQUEST) {
                    val fields = readValue(input) as List<*>
                    F_2(fields[0] as Long, fields[1] as Long, fields[2] as Long)
                } else {
                    super.readValueOfType(type, input)
                }
        }
}
