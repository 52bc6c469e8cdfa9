package document

/** A path made of segments. */
open class BasePath(val segments: List<String>) {
    fun getSegment(index: Int): String = segments[index]
}

class ResourcePath(segments: List<String>) : BasePath(segments) {
    companion object {
        /** The path whose segments are split on "/". */
        @JvmStatic
        fun fromString(path: String): ResourcePath = ResourcePath(path.split("/"))
    }
}
