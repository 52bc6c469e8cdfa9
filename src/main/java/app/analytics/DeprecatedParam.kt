package app.analytics

/** The params of one event that the event settings mark as deprecated. */
class DeprecatedParam {
    var eventName: String? = null
    var deprecateParams: List<String> = emptyList()
}
