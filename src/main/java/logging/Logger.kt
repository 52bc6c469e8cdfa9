package logging

enum class Level {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    NONE,
}

/** The library's log settings. */
object Logger {
    @Volatile
    @JvmStatic
    var level: Level = Level.WARN
}
