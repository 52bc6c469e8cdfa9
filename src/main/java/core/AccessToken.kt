package core

import java.util.Date

/** A token the app logged in with, and what it grants. */
class AccessToken(
    val token: String,
    val applicationId: String,
    val userId: String,
    val permissions: Collection<String>,
    val declinedPermissions: Collection<String>,
    val expiredPermissions: Collection<String>,
    val source: AccessTokenSource,
    val expires: Date,
    val lastRefresh: Date,
    val dataAccessExpirationTime: Date,
    val graphDomain: String?,
) {
    fun isExpired(): Boolean = Date().after(expires)
}

/** Where a token came from. */
enum class AccessTokenSource {
    NONE,
    APP,
    WEB,
    TEST,
}

class SdkException(message: String?) : RuntimeException(message)
