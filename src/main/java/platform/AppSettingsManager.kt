package platform

import java.util.concurrent.ConcurrentHashMap

/** The settings known for each application id, as the app hands them in. */
object AppSettingsManager {
    /** The settings of one application. */
    class AppSettings(val eventSettingsJson: String?)

    private val settingsById = ConcurrentHashMap<String, AppSettings>()

    @JvmStatic
    fun setAppSettings(applicationId: String, settings: AppSettings) {
        settingsById[applicationId] = settings
    }

    /** The settings known for the id, or null. Nothing is fetched, so forceRequery changes nothing. */
    @JvmStatic
    fun queryAppSettings(applicationId: String?, forceRequery: Boolean): AppSettings? =
        applicationId?.let { settingsById[it] }
}
