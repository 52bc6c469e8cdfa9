package core

/** The settings the app runs with; the app sets its application id at start. */
object SdkConfig {
    @Volatile
    private var applicationId: String? = null

    @JvmStatic
    fun getApplicationId(): String? = applicationId

    @JvmStatic
    fun setApplicationId(id: String?) {
        applicationId = id
    }
}
