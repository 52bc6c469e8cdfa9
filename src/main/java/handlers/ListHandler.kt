package handlers

/** Takes a named call with its list of arguments; the caller hands it in. */
interface ListHandler {
    fun handle(name: String, list: List<*>)
}
