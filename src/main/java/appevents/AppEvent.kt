package appevents

/** An event the app logs, known by its name. */
class AppEvent(val name: String)
