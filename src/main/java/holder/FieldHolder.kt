package holder

/** Seven values in fixed slots; the reader knows what each slot holds. */
class FieldHolder(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val sixth: Any?,
    val seventh: Any?,
)
