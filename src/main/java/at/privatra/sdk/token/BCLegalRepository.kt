/*
 * Keeps the session's legal information current by fetching it from the provider's legal URL at
 * construction and each time the app returns to the foreground. create must be called before
 * instance is read, and only the first create call builds the singleton. Each successful fetch is
 * mapped by the provider and stored in session.legal. getLegalForState compares the stored version
 * with session.attemptCount, which acknowledgeLegalVersion raises to the current version, so legal
 * text is offered again only when a newer version arrives.
 */
package at.privatra.sdk.token

import at.privatra.sdk.core.BCBackgroundTask
import at.privatra.sdk.core.network.BCRestHttpRequestException
import at.privatra.sdk.core.network.BCRestRequest
import at.privatra.sdk.core.network.BCRestRequestMethod
import at.privatra.sdk.core.network.BCRestResponse
import at.privatra.sdk.core.network.BCRestTemplate
import at.privatra.sdk.token.libraries.com.sjl.util.Lib__Foreground

internal class BCLegalRepository(legalProvider: BCCustomLegalProvider?, private val session: TokenSession, environment: BCTokenManager.Environment) {
    companion object {
        private var sharedInstance: BCLegalRepository? = null

        /**
         * Later calls are no-ops, so a different provider, session or environment passed
         * afterwards is ignored.
         */
        fun create(legalProvider: BCCustomLegalProvider?, session: TokenSession, environment: BCTokenManager.Environment = BCTokenManager.Environment.PRODUCTION) {
            if (sharedInstance == null) {
                sharedInstance = BCLegalRepository(legalProvider, session, environment)
            }
        }

        val instance get() = sharedInstance ?: throw Exception("Custom legal provider not set. Call BCTokenManager.setCustomLegalProvider() first.")
    }

    /**
     * Throws if create was given a null provider. It must be declared before restTemplate, because
     * that initializer reads it and property initializers run in order.
     */
    private val legalProvider: BCCustomLegalProvider = legalProvider!!

    private val restTemplate =
        BCRestTemplate.Builder.create(BCRestTemplate.Environment.valueOf(environment.name)).apply {
            setRootUrl(this@BCLegalRepository.legalProvider.legalUrl)
        }

    /**
     * Runs after restTemplate is set, which syncLegal needs; the first fetch starts at once in the
     * background.
     */
    init {
        syncLegal()

        try {
            // A failure to register is only logged, and the initial sync has already been started.
            Lib__Foreground.get().addListener(object : Lib__Foreground.Listener {
                override fun onBecameForeground() {
                   syncLegal()
                }

                override fun onBecameBackground() { }
            })
        } catch (e: Exception) {
            BCLog.e("BCLegalRepository", "Failed to attach foreground listener.")
        }
    }

    private fun fetchLegalFromServer(): BCLegal {
        try {
            // Blocking call; it only runs on the background task's thread started by syncLegal.
            val response: BCRestResponse = restTemplate.requestSync(BCRestRequest(null, BCRestRequestMethod.GET, null, null))

            // Only 200 counts as success. Any other code throws, and the catch below replaces
            // every error with a generic exception, leaving session.legal unchanged.
            return if (response.responseCode == 200) {
                val legal = legalProvider.mapLegalUrlResponse(response.responseBody)
                session.legal = legal
                legal
            } else {
                throw BCRestHttpRequestException("Request failed with code ${response.responseCode}.")
            }
        } catch (e: Exception) {
            BCLog.e("BCLegalRepository", "Failed to sync legal information.", e)
            throw Exception("Failed to get legal information.")
        }
    }

    fun getLegalForState(sdkState: BCSdkState): BCLegal? {
        val legal = session.legal
        val legalVersion = legal?.version ?: -1
        // Example: stored version 3 with attemptCount 2 returns the legal info; after
        // acknowledgement sets attemptCount to 3, it returns null unless the state is SDK_NEW.
        // With nothing stored, the version is -1, so the result is null.
        return if (legalVersion > session.attemptCount || sdkState == BCSdkState.SDK_NEW) {
            legal
        } else {
            null
        }
    }

    fun acknowledgeLegalVersion() {
        // Does nothing while no legal info has been fetched.
        session.legal?.let { session.attemptCount = it.version }
    }

    /**
     * Starts a background fetch and returns at once. The result goes to the callback; without one
     * it is dropped and errors are only logged.
     */
    fun syncLegal(callback: BCTokenManager.BCTokenResultCallback<BCLegal> = object : BCTokenManager.BCTokenResultCallback<BCLegal> {
            override fun onError(ignore: BCTokenException) {
                BCLog.e("BCLegalRepository", "Failed to sync legal information.")
            }

            override fun onResult(ignore: BCLegal) { }
        }) {
        callback.let { callback ->
            object : BCBackgroundTask<Void, Void, BCLegal>() {
                override fun handleError(error: Exception) {
                    BCLog.e("BCTokenManager - Failed to request ${this::class.java.name}", error.message)
                    // The caller only gets a generic internal exception; the original message
                    // reaches the log only.
                    callback.onError(BCTokenInternalException())
                }

                override fun handleResult(result: BCLegal) {
                    callback.onResult(result)
                }

                // Runs on THREAD_POOL_EXECUTOR; the handle methods deliver the outcome to the
                // callback.
                override fun handleBackground(vararg params: Void?): BCLegal {
                    return fetchLegalFromServer()
                }
            }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        }
    }

    fun getDataPrivacyUrl() : String? {
        // Null until a fetch has stored legal info in the session.
        return session.legal?.dataPrivacyUrl
    }
}
