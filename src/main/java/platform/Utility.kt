package platform

import org.json.JSONArray

object Utility {
    /** The array's entries as strings, in order. */
    @JvmStatic
    fun jsonArrayToStringList(jsonArray: JSONArray): List<String> =
        (0 until jsonArray.length()).map { jsonArray.getString(it) }
}
