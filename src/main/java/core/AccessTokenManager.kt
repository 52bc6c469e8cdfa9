package core

/** Holds the token of the current login; the app sets it when it logs in. */
class AccessTokenManager private constructor() {
    @Volatile
    var currentAccessToken: AccessToken? = null

    companion object {
        private val instance = AccessTokenManager()

        fun getInstance(): AccessTokenManager = instance
    }
}
