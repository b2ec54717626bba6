package at.privatra.sdk.token

import android.content.Context
import android.text.TextUtils
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.core.BCBackgroundTask
import at.privatra.sdk.core.Logger
import at.privatra.sdk.core.network.BCNetworkUtil
import at.privatra.sdk.core.network.BCRestHttpRequestException
import at.privatra.sdk.token.libraries.com.sjl.util.Lib__Foreground
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Calendar
import java.util.LinkedList
import java.util.UUID
import org.json.JSONException

/**
 * Besides the public manager API, this class is the web socket manager's payment callback:
 * initialize passes itself to BCTokenWebSocketManager.Builder.create, and the onX methods at the
 * end forward events to the registered app callbacks.
 */
internal class TokenManagerImpl : BCTokenManager, BCTokenWebSocketManager.BCTokenWebSocketPaymentCallback {
    /**
     * The constant's name string is sent as the decision argument of confirmMerchantToken, so
     * renaming a constant changes what the server receives.
     */
    private enum class MerchantTokenDecision {
        CONFIRMED, DECLINED
    }

    /**
     * As with the merchant decision, name is sent verbatim to payOrder or approveOrder;
     * approvePayment(String, String, ...) sends the literal "APPROVED", which must stay equal to
     * APPROVED.name.
     */
    private enum class PaymentDecision {
        APPROVED, CANCELLED
    }

    /**
     * Guards the one-time part of initialize (context, reset callback, foreground listener,
     * logger). initialize sets it back to false when wiring fails, so the one-time block runs
     * again on the next setup attempt.
     */
    private var initialized = false
    /**
     * Assigned only on the first successful initialize; later setup calls build stores with their
     * own context argument, while checkNetwork, TokenSession and the raw certificate resources
     * keep reading this first one.
     */
    private var context: Context? = null
    private var environment: BCTokenManager.Environment? = null
    /**
     * Read by registerPin and changePin to seed TokenSession and the PRNG; each setup call
     * overwrites it, URANDOM unless setupWithRandomMode says otherwise.
     */
    private var randomMode: BCRandomMode? = null
    private var tokenRestClient: TokenHttpsClient? = null
    private var webSocketManager: BCTokenWebSocketManager? = null
    /**
     * Holds the TLS client key; it starts on the EC alias if that key exists, else the older
     * alias, and PostUnlockTask replaces it with an EC store after rotating the key.
     */
    private var secureKeyStore: KeyStoreManager? = null
    private var sdkPreferences: BCTokenSharedPreferencesManager? = null
    /**
     * The session holds the SDK state, secret, unlock key, failed-unlock counter, pending requests
     * and the values getCards stores; almost every method goes through it, so a null here means
     * setup never succeeded.
     */
    private var tokenCore: TokenSession? = null
    /**
     * Told about resets by clearSdkData and about wiped preferences by initialize; initialize
     * requires it non-null, but unregisterResetCallback can clear it later.
     */
    private var resetCallback: BCTokenManager.BCTokenResetCallback? = null
    private var paymentCallback: BCTokenManager.BCTokenPaymentCallback? = null
    private var loyaltyCallback: BCTokenManager.BCTokenLoyalityCallback? = null

    /**
     * Unlocks the session with pin (a typed PIN or a key handed over by biometrics). Success
     * resets the failed counter, restores the client host, connects the web socket, starts key
     * migration and records the unlock type; failure counts up and resets the SDK once
     * MAX_UNLOCK_ATTEMPTS is reached. The callback gets true, or BCTokenSDKLockedException for a
     * wrong key.
     */
    private fun verifyUnlock(pin: ByteArray, useFingerprint: Boolean, biometricUnlock: Boolean, callback: BCTokenManager.BCTokenResultCallback<Boolean>?) {
        // Thrown synchronously on the caller's thread, before any task starts, when the device is
        // not registered.
        checkSdkState(BCSdkState.SDK_REGISTERED)
        object : BCBackgroundTask<Any?, Any?, Any?>() {
            override fun handleBackground(vararg params: Any?): Any? {
                // setKey returns whether the key opened the session; everything in this branch
                // relies on the session being unlocked.
                return if (tokenCore!!.setKey(pin, useFingerprint)) {
                    tokenCore!!.getFingerprintManager().cancelAuthentication()
                    // The value kept through setPinLength is the failed-unlock counter here; zero
                    // after a good unlock, and getNumOfFailedUnlocks reads it back.
                    tokenCore!!.setPinLength(0)
                    // registerPin stored clientId with setTokenState, so this points the HTTPS
                    // client at the same host after a restart.
                    tokenRestClient!!.setSdkHost(tokenCore!!.getTokenState())
                    connectWebSocket0()
                    // Started as its own task from this background thread and not awaited; its
                    // errors are only logged, so an unlock reports success even if key rotation
                    // fails.
                    PostUnlockTask(this@TokenManagerImpl).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
                    sdkPreferences!!.migrateSecurityMode(pin)
                    // Biometric unlocks record the touch type; PIN unlocks record the length. A
                    // PIN of 5 or 7 bytes matches no branch and leaves the previous unlock type in
                    // place. getCards sends this type with the wallet fetch and then resets it to
                    // Unknown.
                    if (biometricUnlock) {
                        tokenCore!!.setUnlockType(BCUnlockType.BCUnlockTypeTouchId)
                    } else {
                        when (pin.size) {
                            4 -> tokenCore!!.setUnlockType(BCUnlockType.BCUnlockTypePin4)
                            6 -> tokenCore!!.setUnlockType(BCUnlockType.BCUnlockTypePin6)
                            8 -> tokenCore!!.setUnlockType(BCUnlockType.BCUnlockTypePin8)
                        }
                    }
                    true
                } else {
                    // Resets the session before counting, so a wrong key leaves it locked rather
                    // than partly keyed.
                    tokenCore!!.resetSession(false)
                    // Example: with MAX_UNLOCK_ATTEMPTS 5 and the counter at 4, a wrong PIN makes
                    // num 5, 5 >= 5 holds, and resetInternal(true) deletes the wallet and wipes
                    // local data; at counter 3, num 4 only stores the count.
                    val num = tokenCore!!.getPinLength() + 1
                    tokenCore!!.setPinLength(num)
                    if (num >= MAX_UNLOCK_ATTEMPTS) {
                        resetInternal(true)
                    }
                    false
                }
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onError(BCTokenInternalException())
            }

            // handleBackground always returns a Boolean here, so the cast holds; false becomes the
            // locked exception rather than a false result.
            override fun handleResult(result: Any?) {
                val b = result as Boolean
                if (callback != null) {
                    if (b) {
                        callback.onResult(b)
                    } else {
                        callback.onError(BCTokenSDKLockedException())
                    }
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Passes when the session's current state equals any of the given states (compareTo 0 on enums
     * is equality); otherwise throws BCTokenNotAllowedException. Called with no states it always
     * throws.
     */
    private fun checkSdkState(vararg states: BCSdkState) {
        val nextEnforcedSdkState = tokenCore!!.getSdkState()
        var found = false
        for (state in states) {
            if (nextEnforcedSdkState.compareTo(state) == 0) {
                found = true
                break
            }
        }
        if (!found) {
            throw BCTokenNotAllowedException()
        }
    }

    /**
     * Connects only when registered; the state check's BCTokenNotAllowedException is swallowed so
     * callers in unlock, registration and barcode paths never fail because of it. Other exception
     * types from connect are not caught here.
     */
    private fun connectWebSocket0() {
        try {
            checkSdkState(BCSdkState.SDK_REGISTERED)
            webSocketManager!!.connect()
        } catch (e: BCTokenException) {
            // ignore
        }
    }

    protected constructor()

    /**
     * Wipes the session, the encrypted preferences and the signed client certificate; callback
     * decides whether the reset callback hears about it, so resetWithoutNotification stays silent.
     */
    private fun clearSdkData(callback: Boolean) {
        try {
            tokenCore!!.reset()
            sdkPreferences!!.flush()

            try {
                // load(null) is the standard way to open the AndroidKeyStore; removing the signed
                // certificate alias forces a new certificate at the next registration. Any failure
                // here is ignored so the reset still reports onReset.
                val androidKeyStore = KeyStore.getInstance("AndroidKeyStore")
                androidKeyStore.load(null)
                androidKeyStore.deleteEntry(PREFERENCES_NAME_BC_TOKEN_SIGNED)
            } catch (ignored: Exception) {
            }

            // Runs on whatever thread called clearSdkData: the main thread after a server
            // deletion, or the caller's thread when offline.
            if (resetCallback != null && callback) {
                resetCallback!!.onReset()
            }
        } catch (e: Exception) {
            BCLog.e(TAG, e.message)
            if (resetCallback != null && callback) {
                resetCallback!!.onError(BCTokenInternalException())
            }
        }
    }

    /**
     * Menu used when the real one cannot be fetched: one section named after the device (or "-"
     * when the SDK is not registered or the name cannot be read) with an empty item list and no
     * second part.
     */
    private fun buildFallbackCardMenu(): BCCardMenu {
        var fallbackName = "-"
        try {
            checkSdkState(BCSdkState.SDK_REGISTERED)
            fallbackName = tokenCore!!.getDeviceName()
        } catch (ignored: Exception) {
            // this method must not throw
        }
        return BCCardMenu(
            BCCardMenuSection(
                fallbackName,
                "Example Pay",
                "https://assets.example/v2/images/issuers/default/square_x3.png",
                LinkedList()
            ),
            null
        )
    }

    /**
     * Synchronous guard; callers that use it throw BCTokenNoNetworkException before any task is
     * started, so their callbacks are not called in that case.
     */
    private fun checkNetwork() {
        if (!BCNetworkUtil.isNetworkConnected(context)) {
            throw BCTokenNoNetworkException()
        }
    }

    /**
     * Only devices with an EC client key ask the server whether signatures are on; any failure
     * turns the mode off instead of propagating, and RSA-key devices keep whatever the session
     * already holds.
     */
    private fun updateSignatureMode() {
        // fail silently
        if (secureKeyStore!!.isEcKey()) {
            try {
                val remoteSettings = tokenRestClient!!.fetchSecurityMode(tokenCore!!.getSecret())
                tokenCore!!.setEnabled(remoteSettings.isSignature)
            } catch (e: Exception) {
                tokenCore!!.setEnabled(false)
            }
        }
    }

    /**
     * Answers a merchant token request the web socket parked with
     * onRequestMerchantTokenConfirmation. The request is removed before the server call, so an id
     * can be answered once; a failed call does not put it back, and a second try with that id gets
     * BCTokenNotAllowedException.
     */
    private fun respondMerchantToken(
        id: Long,
        decision: MerchantTokenDecision,
        callback: BCTokenManager.BCTokenResultCallback<Boolean>?
    ) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        // Null means the id was never received, was already answered, or the session was reset
        // since.
        val request = tokenCore!!.removePendingRequest(id)
        if (request == null) {
            if (callback != null) {
                callback.onError(BCTokenNotAllowedException())
            }
            return
        }

        object : BCBackgroundTask<Any?, Any?, Any?>() {
            @Throws(Exception::class)
            override fun handleBackground(vararg params: Any?): Any? {
                // The stored request's token identifies the request on the server; decision.name
                // is CONFIRMED or DECLINED.
                tokenRestClient!!.confirmMerchantToken(tokenCore!!.getSecret(), request.token, decision.name)
                return true
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Any?) {
                callback?.onResult(result as Boolean)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)

    }

    /**
     * Answers a payment confirmation parked by onRequestPaymentConfirmation, with the same
     * once-only removal as respondMerchantToken. A non-empty reason selects payOrder, which also
     * carries the reason; otherwise approveOrder is called. Example: cancelPayment(7, "user", ...)
     * sends payOrder with reason "user", amount 0 and CANCELLED.
     */
    private fun respondPayment(
        id: Long,
        reason: String?,
        amount: Int,
        decision: PaymentDecision,
        callback: BCTokenManager.BCTokenResultCallback<Boolean>?
    ) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        val request = tokenCore!!.removePendingRequest(id)
        if (request == null) {
            if (callback != null) {
                callback.onError(BCTokenNotAllowedException())
            }
            return
        }

        object : BCBackgroundTask<Any?, Any?, Any?>() {
            @Throws(Exception::class)
            override fun handleBackground(vararg params: Any?): Any? {
                if (!TextUtils.isEmpty(reason)) {
                    tokenRestClient!!.payOrder(
                        tokenCore!!.getSecret(),
                        request.token,
                        reason,
                        amount,
                        decision.name
                    )
                } else {
                    tokenRestClient!!.approveOrder(
                        tokenCore!!.getSecret(),
                        request.token,
                        amount,
                        decision.name
                    )
                }
                return true
            }

            override fun handleError(err: Exception) {
                BCLog.e(TAG, err.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Any?) {
                callback?.onResult(result as Boolean)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Wires the SDK for an environment. The one-time block registers the background lock listener
     * and logger; the rest runs on every call and rebuilds preferences, session, HTTPS client, key
     * store and web socket manager, so a repeated setup replaces these objects. Any failure in
     * that part clears initialized and is rethrown as BCTokenException.
     */
    private fun initialize(
        context: Context,
        environment: BCTokenManager.Environment,
        resetCallback: BCTokenManager.BCTokenResetCallback?,
        domain: BCDomain?,
        customProfileName: String?,
        randomMode: BCRandomMode
    ) {
        // Checked before any field changes, so a rejected call leaves the previous setup
        // untouched.
        if (resetCallback == null) {
            throw BCTokenException("Passing 'null' argument to parameter annotated as @NonNull.")
        }
        // Unlike context and resetCallback these are overwritten on every call, including repeated
        // setups.
        this.environment = environment
        this.randomMode = randomMode

        if (!this.initialized) {
            this.initialized = true
            this.context = context
            this.resetCallback = resetCallback

            try {
                // Lib__Foreground.get throws IllegalStateException when it cannot reach the
                // application context; the SDK then runs without locking in the background.
                Lib__Foreground.get(context).addListener(object : Lib__Foreground.Listener {
                    override fun onBecameForeground() {
                    }

                    // Going to the background locks the SDK the same way lock() does (disconnect,
                    // cancel biometrics, reset session), but only after the session has left
                    // SDK_NEW.
                    override fun onBecameBackground() {
                        if (tokenCore!!.getSdkState() != BCSdkState.SDK_NEW) {
                            try {
                                webSocketManager!!.disconnect(false)
                                tokenCore!!.getFingerprintManager().cancelAuthentication()
                                tokenCore!!.reset()
                                BCLog.e(
                                    TAG,
                                    "Successfully locked token sdk when app goes to background."
                                )
                            } catch (e: BCTokenException) {
                                BCLog.e(TAG, "Failed to lock token sdk when app goes to background.")
                            }
                        }
                    }
                })
            } catch (e: IllegalStateException) {
                BCLog.e(
                    TAG,
                    "Failed start foreground/background manager - cannot obtain the application context."
                )
            }

            // The logger level comes from the first environment only; later setups with another
            // environment do not change it.
            val log = Logger()
            log.setLogLevel(environment.logLevel)
            BCLog.setLogger(log)
        }

        var wiped = false
        try {
            // Preferences written before encryption keys existed: when the crypto key is missing
            // but this file still has entries, that data is cleared and wiped is set so the app
            // can be told after setup finishes.
            val oldPref = context.getSharedPreferences(PREFERENCES_NAME_BC_TOKEN, Context.MODE_PRIVATE)
            if (!KeyStoreManager.keyExists(PREFERENCES_NAME_BC_TOKEN_CRYPTO) && oldPref.all.size > 0) {
                oldPref.edit().clear().apply()
                wiped = true
            }
            // The preferences manager is given a KeyStoreManager for the crypto alias; it also
            // supplies the persistent device id used below.
            this.sdkPreferences = BCTokenSharedPreferencesManager.getInstance(
                context,
                KeyStoreManager(context, PREFERENCES_NAME_BC_TOKEN_CRYPTO, false),
                randomMode
            )
            // The session reads and writes through these preferences, so it must be created after
            // them and before the HTTPS client, which takes it as a constructor argument.
            this.tokenCore = TokenSession(this.context, sdkPreferences!!)
            this.tokenRestClient = TokenHttpsClient(
                context,
                environment,
                customProfileName,
                domain,
                sdkPreferences!!.getOrCreateDeviceId(),
                tokenCore!!
            )
            // Picks the EC client key alias once PostUnlockTask has created it, else the older
            // alias; the same choice is given to the REST client and web socket so both present
            // the same client certificate.
            val androidKeyStore =
                if (KeyStoreManager.keyExists(PREFERENCES_NAME_BC_TOKEN_HTTPS_EC)) {
                    PREFERENCES_NAME_BC_TOKEN_HTTPS_EC
                } else {
                    PREFERENCES_NAME_BC_TOKEN_HTTPS
                }
            secureKeyStore = KeyStoreManager(context, androidKeyStore, true)
            // Installs the root and intermediate CA certificates from raw resources under the CA
            // alias, for checking server certificates.
            secureKeyStore!!.setServerCertificates(
                PREFERENCES_NAME_BC_TOKEN_CA,
                this.context!!.resources.openRawResource(R.raw.privatra_root_ca_cert),
                this.context!!.resources.openRawResource(R.raw.privatra_intermediate_ca_cert)
            )

            // Both connections use the signed certificate stored under
            // PREFERENCES_NAME_BC_TOKEN_SIGNED, which registerPin and PostUnlockTask write.
            tokenRestClient!!.setClientCertificate(PREFERENCES_NAME_BC_TOKEN_SIGNED, androidKeyStore)
            this.webSocketManager = BCTokenWebSocketManager.Builder.create(
                context,
                environment,
                customProfileName,
                domain,
                tokenCore!!,
                this
            )
            this.webSocketManager!!.setClientCertificateSpec(PREFERENCES_NAME_BC_TOKEN_SIGNED, androidKeyStore)
        } catch (e: Exception) {
            BCLog.e(TAG, e.message)
            this.initialized = false
            throw BCTokenException("Failed to initialize TokenSDK!", e)
        }

        // Reported only after wiring succeeded, so the callback can already call setup-dependent
        // methods such as getState.
        if (wiped) {
            this.resetCallback!!.onResetInvalidKeystore()
        }
    }

    /**
     * Resets the SDK. With network the server wallet is deleted first on a background task and
     * local data is cleared whether that call succeeds or fails; without network only local data
     * is cleared, at once and on the caller's thread.
     */
    private fun resetInternal(callback: Boolean) {
        if (BCNetworkUtil.isNetworkConnected(context)) {
            object : BCBackgroundTask<Any?, Any?, Any?>() {
                override fun handleBackground(vararg params: Any?): Any? {
                    tokenRestClient!!.deleteWallet(tokenCore!!.getSecret())
                    return true
                }

                override fun handleError(e: Exception) {
                    BCLog.e(TAG, e.message)
                    clearSdkData(callback)
                }

                override fun handleResult(result: Any?) {
                    clearSdkData(callback)
                }
            }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        } else {
            clearSdkData(callback)
        }
    }

    /**
     * Registers a new device in a fixed order: pin length check, CSR, client creation, PIN and key
     * storage, client certificate, signature mode, wallet creation or migration, then
     * SDK_REGISTERED. If any step throws, handleError wipes the session and preferences, so the
     * SDK stays SDK_NEW. Success is reported only after a first card fetch.
     */
    private fun registerPin(
        pin: ByteArray,
        clientId: String,
        activationCode: String?,
        useFingerprint: Boolean,
        callback: BCTokenManager.BCTokenResultCallback<Boolean>?,
        json: ByteArray?
    ) {
        checkSdkState(BCSdkState.SDK_NEW)
        checkNetwork()

        // Example: a 3-byte PIN is rejected at once with BCTokenInvalidPinLengthException; 4 bytes
        // and longer pass.
        if (pin.size < MIN_PIN_LENGTH) {
            throw BCTokenInvalidPinLengthException()
        }

        // Set before the task so the createClient call below already goes to this client's host;
        // verifyUnlock restores the same value after restarts.
        tokenRestClient!!.setSdkHost(clientId)

        /** After registration, success is reported once the first card fetch has ended, either way. */
        class SetupCardsCallback(task: BCBackgroundTask<Any?, Any?, Any?>) : BCTokenManager.BCTokenResultCallback<List<BCCard>> {
            override fun onResult(result: List<BCCard>?) = notifySuccess(callback)

            override fun onError(e: BCTokenException) = notifySuccess(callback)
        }

        object : BCBackgroundTask<Any?, Any?, Any?>() {
            override fun handleBackground(vararg params: Any?): Any? {
                // The CSR is built from the key behind secureKeyStore, so the certificate fetched
                // below matches the key the TLS client uses.
                val x509SignRequest = CsrGenerator.generateCsr(secureKeyStore!!)
                val storeResponse = tokenRestClient!!.createClient(x509SignRequest, activationCode)
                val token = storeResponse.jwt

                // Crypto
                sdkPreferences!!.savePin(pin)
                tokenCore!!.setKey(pin, useFingerprint)
                tokenCore!!.setTokenState(clientId)
                // The JWT from createClient becomes the secret sent with every later REST call.
                tokenCore!!.setSecret(token)

                // TLS-Client
                val x509SignedRequest = storeResponse.certUuid
                // The certificate UUID from createClient names the certificate to fetch and is
                // kept in the session.
                tokenCore!!.setPassword(x509SignedRequest)
                val signResponse = tokenRestClient!!.fetchCertificate(tokenCore!!.getSecret(), x509SignedRequest)

                // store client certificate
                if (signResponse.certificate == null) {
                    throw BCTokenInternalException()
                }
                secureKeyStore!!.setClientCertificate(PREFERENCES_NAME_BC_TOKEN_SIGNED, signResponse.certificate)

                // Needs the secret and an EC key; runs before the wallet call, and its failures
                // only turn the signature mode off.
                updateSignatureMode()
                // With json the existing wallet data is migrated, otherwise a new wallet is
                // created; both seed from generateSeed(randomMode) and store the returned id as
                // device name and reference as account id, which getActiveUserId returns.
                if (json != null) {
                    val evidenceResponse = tokenRestClient!!.migrateWallet(
                        tokenCore!!.getSecret(),
                        tokenCore!!.generateSeed(randomMode),
                        json
                    )
                    tokenCore!!.setDeviceName(evidenceResponse.id)
                    tokenCore!!.setAccountId(evidenceResponse.reference)
                } else {
                    val evidenceResponse = tokenRestClient!!.createWallet(
                        tokenCore!!.getSecret(),
                        tokenCore!!.generateSeed(randomMode)
                    )
                    tokenCore!!.setDeviceName(evidenceResponse.id)
                    tokenCore!!.setAccountId(evidenceResponse.reference)
                }

                // Set only after every server step succeeded; before this,
                // checkSdkState(SDK_REGISTERED) still fails, so connectWebSocket0 right after sees
                // the new state.
                tokenCore!!.setSdkState(BCSdkState.SDK_REGISTERED)

                connectWebSocket0()

                return true
            }

            /**
             * Wipes partial registration data, then maps the server message sdk_host_not_verified
             * to BCTokenHostNotVerifiedException; every other error becomes
             * BCTokenInternalException.
             */
            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message, e)
                try {
                    tokenCore!!.reset()
                    sdkPreferences!!.flush()
                } catch (e1: Exception) {
                    BCLog.e(TAG, e1.message)
                }

                if (callback != null) {
                    if (e is BCRestHttpRequestException) {
                        val ex1 = e as BCRestHttpRequestException
                        if (ex1.message == "sdk_host_not_verified") {
                            callback.onError(BCTokenHostNotVerifiedException())
                            return
                        }
                    }

                    callback.onError(BCTokenInternalException())
                }
            }

            /**
             * getCards can throw at once (for example when the session is locked), in which case
             * success is reported directly; otherwise SetupCardsCallback reports it when the fetch
             * ends.
             */
            override fun handleResult(result: Any?) {
                try {
                    this@TokenManagerImpl.getCards(SetupCardsCallback(this))
                } catch (e: BCTokenException) {
                    notifySuccess(callback)
                }

            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Always reports true; registration counts as successful whatever the first card fetch
     * returns.
     */
    private fun notifySuccess(result: BCTokenManager.BCTokenResultCallback<Boolean>?) {
        result?.onResult(true)
    }

    protected fun isInitialized(): Boolean {
        return this.initialized
    }

    /**
     * Default setup: BCE domain, no custom profile, URANDOM random mode.
     */
    protected fun setup(
        context: Context,
        environment: BCTokenManager.Environment,
        resetCallback: BCTokenManager.BCTokenResetCallback?
    ) {
        this.initialize(context, environment, resetCallback, BCDomain.BCE, null, BCRandomMode.URANDOM)
    }

    /**
     * Same defaults as setup except for the domain.
     */
    protected fun setupWithDomain(
        context: Context,
        environment: BCTokenManager.Environment,
        resetCallback: BCTokenManager.BCTokenResetCallback?,
        domain: BCDomain
    ) {
        this.initialize(context, environment, resetCallback, domain, null, BCRandomMode.URANDOM)
    }

    /**
     * The profile is passed to both the HTTPS client and the web socket manager.
     */
    protected fun setupWithProfile(
        context: Context,
        environment: BCTokenManager.Environment,
        resetCallback: BCTokenManager.BCTokenResetCallback?,
        domain: BCDomain,
        profile: String?
    ) {
        this.initialize(context, environment, resetCallback, domain, profile, BCRandomMode.URANDOM)
    }

    /**
     * Keeps the BCE domain and no profile but chooses the random mode that registration and PIN
     * changes use.
     */
    protected fun setupWithRandomMode(
        context: Context,
        environment: BCTokenManager.Environment,
        resetCallback: BCTokenManager.BCTokenResetCallback?,
        randomMode: BCRandomMode
    ) {
        this.initialize(context, environment, resetCallback, BCDomain.BCE, null, randomMode)
    }

    override fun getEnvironment(): BCTokenManager.Environment? {
        return environment
    }

    /**
     * Callers can show remaining attempts as this value minus getNumOfFailedUnlocks.
     */
    override fun getNumOfMaxUnlockAttempts(): Int {
        return MAX_UNLOCK_ATTEMPTS
    }

    /**
     * Not guarded by checkSdkState, so it can be read in any state once setup ran.
     */
    override fun getState(): BCSdkState {
        return tokenCore!!.getSdkState()
    }

    @Throws(BCTokenException::class)
    override fun setupPin(pin: ByteArray, clientId: String, useFingerprint: Boolean, callback: BCTokenManager.BCTokenResultCallback<Boolean>?) {
        registerPin(pin, clientId, null, useFingerprint, callback, null)
    }

    /**
     * Registers with a random UUID string as the PIN, which is 36 bytes and passes MIN_PIN_LENGTH;
     * useFingerprint is true, so unlocking goes through the biometric path.
     */
    @Throws(BCTokenException::class)
    override fun setupSDKWithBiometricsOnly(clientId: String, callback: BCTokenManager.BCTokenResultCallback<Boolean>?) {
        val pin: ByteArray
        try {
            pin = UUID.randomUUID().toString().toByteArray()
        } catch (e: Exception) {
            throw BCTokenException("Failed to generate pin.")
        }

        registerPin(pin, clientId, null, true, callback, null)
    }

    @Throws(BCTokenException::class)
    override fun setupPin(
        pin: ByteArray,
        clientId: String,
        activationCode: String?,
        useFingerprint: Boolean,
        callback: BCTokenManager.BCTokenResultCallback<Boolean>?
    ) {
        registerPin(pin, clientId, activationCode, useFingerprint, callback, null)
    }

    @Throws(BCTokenException::class)
    override fun setupPin(
        pin: ByteArray,
        clientId: String,
        activationCode: String?,
        useFingerprint: Boolean,
        json: ByteArray?,
        callback: BCTokenManager.BCTokenResultCallback<Boolean>?
    ) {
        registerPin(pin, clientId, activationCode, useFingerprint, callback, json)
    }

    /**
     * Changes the PIN. Synchronously the old PIN is tried on a freshly reset session; if it fails
     * the session is reset again and ensureUnlocked decides whether the change may go on. The
     * background task sends the salted hash of the new PIN to the server and then rotates the
     * local key with the same salt.
     */
    override fun changePin(
        pin: ByteArray,
        newPin: ByteArray,
        useFingerprint: Boolean,
        callback: BCTokenManager.BCTokenResultCallback<Boolean>?
    ) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()

        if (newPin.size < MIN_PIN_LENGTH) {
            throw BCTokenInvalidPinLengthException()
        }

        tokenCore!!.resetSession(true)
        // Resets after a failed old PIN so no half-set key is left for the following
        // ensureUnlocked.
        if (!tokenCore!!.setKey(pin, useFingerprint)) tokenCore!!.resetSession(true)
        tokenCore!!.ensureUnlocked()

        object : BCBackgroundTask<Any?, Any?, Any?>() {
            override fun handleBackground(vararg params: Any?): Any? {
                val tokenSession = tokenCore!!
                val randomMode = randomMode!!
                tokenSession.ensureUnlocked()
                // A fresh 16-byte salt comes from the SDK's PRNG in the configured random mode for
                // each change.
                BCTokenSecurePRNG.initialize()
                val rnd = BCTokenSecurePRNG.LinuxPRNGSecureRandom(randomMode)
                val pinSalt = ByteArray(16)
                rnd.engineNextBytes(pinSalt)

                val apiKey = tokenCore!!.getSecret()
                val pinHash = tokenCore!!.getSeedHash()
                tokenCore!!.ensureUnlocked()
                // The digest covers the salt then the new PIN bytes: a 16-byte salt and a 4-byte
                // PIN hash 20 bytes into a 32-byte SHA-256 value.
                val md = MessageDigest.getInstance("SHA-256")
                md.reset()
                md.update(pinSalt)
                // The old seed hash identifies the current secret on the server; the server is
                // updated before rotateKey so a failed call leaves the local key unchanged.
                tokenRestClient!!.rotateWalletSecret(apiKey, pinHash, md.digest(newPin))

                // rotateKey's Boolean becomes the callback result.
                return tokenCore!!.rotateKey(newPin, useFingerprint, pinSalt)
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Any?) {
                callback?.onResult(result as Boolean)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)

    }

    /**
     * Returns the counter verifyUnlock keeps through setPinLength: zero after a good unlock, one
     * more after each wrong one.
     */
    override fun getNumOfFailedUnlocks(): Int {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        return tokenCore!!.getPinLength()
    }

    /**
     * Persisted in the preferences, so the last shown card survives restarts.
     */
    override fun getLastCardIndex(): Int {
        return sdkPreferences!!.getCardPosition()
    }

    override fun setCardIndex(index: Int) {
        sdkPreferences!!.setCardPosition(index)
    }

    /**
     * getCards refreshes this config from each wallet fetch with setUiConfig.
     */
    override fun getUiSdkConfig(): BCUiSdkConfig? {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        return tokenCore!!.getUiConfig()
    }

    /**
     * Returns the session's isPinEnabled value; getCards writes it with setPinEnabled from the
     * wallet's show-card-settings flag.
     */
    override fun isShowCardSettings(): Boolean {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        return tokenCore!!.isPinEnabled()
    }

    /**
     * Returns the session's isAutoLock value; getCards writes it with setAutoLock from the
     * wallet's show-default-card flag.
     */
    override fun isShowDefaultCard(): Boolean {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        return tokenCore!!.isAutoLock()
    }

    override fun isEnableExtendedCustomTextProvider(): Boolean {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        return tokenCore!!.isFingerprintAvailable()
    }

    /**
     * Returns the session's getRetryLimit value.
     */
    override fun getPinLength(): Int {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        return tokenCore!!.getRetryLimit()
    }

    /**
     * PIN unlock: biometricUnlock false, so the unlock type follows the PIN length.
     */
    override fun unlockWithPin(
        pin: ByteArray,
        useFingerprint: Boolean,
        callback: BCTokenManager.BCTokenResultCallback<Boolean>?
    ) {
        this.verifyUnlock(pin, useFingerprint, false, callback)
    }

    override fun approveMerchantTokenRequest(id: Long, callback: BCTokenManager.BCTokenResultCallback<Boolean>?) {
        respondMerchantToken(id, MerchantTokenDecision.CONFIRMED, callback)
    }

    override fun cancelMerchantTokenRequest(id: Long, callback: BCTokenManager.BCTokenResultCallback<Boolean>?) {
        this.respondMerchantToken(id, MerchantTokenDecision.DECLINED, callback)
    }

    /**
     * Goes through respondPayment with a null reason, so the approveOrder branch is taken with the
     * given amount.
     */
    override fun approvePayment(id: Long, reason: String?, amount: Int, callback: BCTokenManager.BCTokenResultCallback<Boolean>?) {
        respondPayment(id, null, amount, PaymentDecision.APPROVED, callback)
    }

    /**
     * Approves a payment by its string ids without a parked request: empty paymentId gets
     * BCTokenNotAllowedException, otherwise payOrder gets requestId in the token slot, paymentId
     * in the reason slot, amount 0 and the literal APPROVED, and the callback receives a barcode
     * and code.
     */
    override fun approvePayment(
        paymentId: String?,
        requestId: String?,
        callback: BCTokenManager.BCTokenApproveResultCallback?
    ) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        if (!TextUtils.isEmpty(paymentId)) {
            object : BCBackgroundTask<Any?, Any?, Any?>() {
                override fun handleBackground(vararg params: Any?): Any? {
                    return tokenRestClient!!.payOrder(
                        tokenCore!!.getSecret(),
                        requestId,
                        paymentId,
                        0,
                        "APPROVED"
                    )
                }

                override fun handleError(err: Exception) {
                    BCLog.e(TAG, err.message)
                    callback?.onError(BCTokenInternalException())
                }

                override fun handleResult(result: Any?) {
                    // The callback gets the answer's barcode and code instead of a plain
                    // Boolean.
                    val response = result as BarcodeResponse
                    callback?.onResult(response.barcode, response.code)
                }
            }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        } else {
            callback?.onError(BCTokenNotAllowedException())
        }
    }

    /**
     * Cancels always send amount 0; a non-empty reason selects payOrder, an empty one
     * approveOrder.
     */
    override fun cancelPayment(id: Long, reason: String?, callback: BCTokenManager.BCTokenResultCallback<Boolean>?) {
        respondPayment(id, reason, 0, PaymentDecision.CANCELLED, callback)
    }

    /**
     * Acknowledges a notification parked by onReceiveNotification. The parked entry is removed
     * first, so an id can be acknowledged once; an entry without a card id sends nothing but still
     * reports true.
     */
    override fun acknowledgeNotification(
        id: Long,
        type: BCAcknowledgeType?,
        callback: BCTokenManager.BCTokenResultCallback<Boolean>?
    ) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        val notification = tokenCore!!.removePendingCallback(id)
        if (notification == null) {
            if (callback != null) {
                callback.onError(BCTokenNotAllowedException())
            }
            return
        }

        object : BCBackgroundTask<Any?, Any?, Any?>() {
            override fun handleBackground(vararg params: Any?): Any? {
                if (!TextUtils.isEmpty(notification.cardId)) {
                    tokenRestClient!!.acknowledgeCard(
                        tokenCore!!.getSecret(),
                        notification.cardId,
                        type
                    )
                }
                return true
            }

            override fun handleError(err: Exception) {
                BCLog.e(TAG, err.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Any?) {
                callback?.onResult(result as Boolean)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * True while the session holds an unlock key; lock, the background listener and resets clear
     * it.
     */
    override fun isUnlocked(): Boolean {
        return tokenCore!!.hasKey()
    }

    /**
     * The same steps the background listener runs; the web socket is closed before the session
     * reset, and the registration stays in place.
     */
    override fun lock(): Boolean {
        webSocketManager!!.disconnect(false)
        tokenCore!!.getFingerprintManager().cancelAuthentication()
        tokenCore!!.reset()
        return true
    }

    /**
     * Reset with notification: the reset callback hears onReset or onError.
     */
    override fun reset() {
        this.resetInternal(true)
    }

    /**
     * Same reset, but clearSdkData does not call the reset callback.
     */
    override fun resetWithoutNotification() {
        this.resetInternal(false)
    }

    override fun setResetCallback(resetCallback: BCTokenManager.BCTokenResetCallback?) {
        this.resetCallback = resetCallback
    }

    /**
     * Clears whatever callback is registered; the argument is not compared.
     */
    override fun unregisterResetCallback(resetCallback: BCTokenManager.BCTokenResetCallback?) {
        this.resetCallback = null
    }

    override fun setLoyalityCallback(loyaltyCallback: BCTokenManager.BCTokenLoyalityCallback?) {
        this.loyaltyCallback = loyaltyCallback
    }

    override fun unregisterLoyaltyCallback(loyaltyCallback: BCTokenManager.BCTokenLoyalityCallback?) {
        this.loyaltyCallback = null
    }

    override fun setPaymentCallback(paymentCallback: BCTokenManager.BCTokenPaymentCallback?) {
        this.paymentCallback = paymentCallback
    }

    override fun unregisterPaymentCallback(paymentCallback: BCTokenManager.BCTokenPaymentCallback?) {
        this.paymentCallback = null
    }

    override fun acceptLegalTerms() {
        BCLegalRepository.instance.acknowledgeLegalVersion()
    }

    /**
     * Reads the stored loyalty notification JSON. An expired one is cleared and null returned;
     * otherwise its fetched count is raised, written back into the same JSON under "fetched" and
     * saved. If parsing throws, the error is logged and whatever was built so far is returned,
     * null if the constructor threw.
     */
    override fun getValidatedLoyaltyNotification(): BCLoyaltyNotification? {
        var loyaltyNotification: BCLoyaltyNotification? = null
        val currentVal = sdkPreferences!!.getLoyaltyNotification()
        if (currentVal != null) {
            try {
                loyaltyNotification = BCLoyaltyNotification(currentVal)
                if (loyaltyNotification.isExpired()) {
                    sdkPreferences!!.clearLoyaltyNotification()
                    return null
                } else {
                    loyaltyNotification.incrementFechted()
                    // Writing the count back keeps it across calls: a notification read twice is
                    // stored with two more fetched entries than at first.
                    currentVal.put("fetched", loyaltyNotification.getFetchedEntries())
                    sdkPreferences!!.setLoyaltyNotification(currentVal)
                }
            } catch (e: JSONException) {
                BCLog.e(TAG, "Failed to parse loyalty notification from json!", e)
            }

        }
        return loyaltyNotification
    }

    override fun clearLoyaltyNotification() {
        sdkPreferences!!.clearLoyaltyNotification()
    }

    /**
     * Aborts through the fingerprint manager and reports true in every case that does not throw.
     */
    override fun deactivateFingerprint(): Boolean {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        tokenCore!!.getFingerprintManager().abort()
        return true
    }

    override fun isFingerprintActive(): Boolean {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        return tokenCore!!.getFingerprintManager().isFingerprintEnabled()
    }

    /**
     * Not state-checked, so apps can ask before registering whether biometrics can be offered.
     */
    override fun isFingerprintAvailable(): Boolean {
        return tokenCore!!.getFingerprintManager().isBiometricAvailable()
    }

    override fun stopUnlockWithFingerprint() {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        tokenCore!!.getFingerprintManager().cancelAuthentication()
    }

    /**
     * Legacy fingerprint unlock; the adapter below turns a successful scan into verifyUnlock.
     */
    @Throws(BCTokenException::class)
    override fun unlockWithFingerprint(callback: BCTokenManager.BCTokenFingerprintCallback?) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        tokenCore!!.getFingerprintManager().authenticateWithFingerprint(fingerprintCallback(callback))
    }

    override fun stopUnlockWithBiometric() {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        tokenCore!!.getFingerprintManager().cancelAuthentication()
    }

    /**
     * BiometricPrompt-style unlock shown over activity; the result path is the same adapter as the
     * fingerprint variant.
     */
    @Throws(BCTokenException::class)
    override fun unlockWithBiometric(
        activity: FragmentActivity,
        promptInfo: BCBiometricPromptInfo,
        callback: BCTokenManager.BCTokenFingerprintCallback?
    ) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        tokenCore!!.getFingerprintManager().authenticateWithBiometric(activity, promptInfo, fingerprintCallback(callback))
    }

    /**
     * Adapts fingerprint manager events to the app callback. On success the app first hears
     * onAuthenticationSucceeded, then the returned key unlocks the session through verifyUnlock
     * with biometric flags set; a null key or a state failure arrives as onUnlockError. A failed
     * scan is wrapped in BCTokenFingerprintException with code -1.
     */
    private fun fingerprintCallback(callback: BCTokenManager.BCTokenFingerprintCallback?): BCTokenFingerprintManager.FingerprintCallback {
        return object : BCTokenFingerprintManager.FingerprintCallback {
            override fun onAuthenticated(key: ByteArray?) {
                callback?.onAuthenticationSucceeded()
                try {
                    // verifyUnlock can throw synchronously from its state check, caught below; its
                    // asynchronous outcome arrives through the inner callback.
                    this@TokenManagerImpl.verifyUnlock(key ?: throw BCTokenInternalException(), true, true,
                        object : BCTokenManager.BCTokenResultCallback<Boolean> {
                            override fun onError(e: BCTokenException) {
                                callback?.onUnlockError(e)
                            }

                            override fun onResult(result: Boolean?) {
                                callback?.onUnlockResult(result)
                            }
                        })
                } catch (e: BCTokenException) {
                    callback?.onUnlockError(e)
                }

            }

            override fun onError(error: BCTokenFingerprintException) {
                callback?.onAuthenticationError(error)
            }

            override fun onFailed(errString: String?) {
                callback?.onAuthenticationFailed(BCTokenFingerprintException(-1, errString))
            }
        }
    }

    /**
     * Answers with the value stored through setCountryCode, which getCards fills from the wallet's
     * newCardUrl; only when it is null is a wallet fetch run first. A null callback returns before
     * any fetch.
     */
    override fun getNewCardUrl(callback: BCTokenManager.BCTokenResultCallback<String>?) {
        checkSdkState(BCSdkState.SDK_REGISTERED)

        if (callback == null) {
            return
        }

        if (tokenCore!!.getCountryCode() != null) {
            callback.onResult(tokenCore!!.getCountryCode())
        } else {
            getCards(object : BCTokenManager.BCTokenResultCallback<List<BCCard>> {
                override fun onError(e: BCTokenException) {
                    callback.onError(e)
                }

                override fun onResult(result: List<BCCard>?) {
                    callback.onResult(tokenCore!!.getCountryCode())
                }
            })
        }
    }

    /**
     * Unlike the other URL getters there is no cache check: every call runs a wallet fetch and
     * BottomSheetUrlCallback reads the refreshed value.
     */
    override fun getBottomSheetWebViewUrl(callback: BCTokenManager.BCTokenResultCallback<String>?) {
        checkSdkState(BCSdkState.SDK_REGISTERED)

        if (callback == null) {
            return
        }

        getCards(BottomSheetUrlCallback(this, callback))
    }

    /**
     * Answers with the value stored through setLocale, which getCards fills from the wallet's
     * webviewUrl; fetched only when unset.
     */
    override fun getPortalUrl(callback: BCTokenManager.BCTokenResultCallback<String>?) {
        checkSdkState(BCSdkState.SDK_REGISTERED)

        if (callback == null) {
            return
        }

        if (tokenCore!!.getLocale() != null) {
            callback.onResult(tokenCore!!.getLocale())
        } else {
            getCards(object : BCTokenManager.BCTokenResultCallback<List<BCCard>> {
                override fun onError(e: BCTokenException) {
                    callback.onError(e)
                }

                override fun onResult(result: List<BCCard>?) {
                    callback.onResult(tokenCore!!.getLocale())
                }
            })
        }
    }

    /**
     * Never throws for state reasons: unregistered gives false, locked gives the stored flag, and
     * an unlocked device tries a wallet refresh first. Refresh errors, or a synchronous throw from
     * getCards, fall back to the stored flag, which getCards only rewrites after a successful
     * fetch.
     */
    override fun hasOnboardedCards(callback: BCTokenManager.BCTokenResultCallback<Boolean>?) {
        if (callback == null) {
            return
        }

        if (tokenCore!!.getSdkState() == BCSdkState.SDK_REGISTERED) {
            if (tokenCore!!.hasKey()) {
                try {
                    getCards(object : BCTokenManager.BCTokenResultCallback<List<BCCard>> {
                        override fun onError(e: BCTokenException) {
                            callback.onResult(sdkPreferences!!.hasOnboardedCards())
                        }

                        override fun onResult(result: List<BCCard>?) {
                            // onResult will update the preferences (cards obtained or not)
                            callback.onResult(sdkPreferences!!.hasOnboardedCards())
                        }
                    })
                } catch (e: BCTokenException) {
                    callback.onResult(sdkPreferences!!.hasOnboardedCards())
                }

            } else {
                callback.onResult(sdkPreferences!!.hasOnboardedCards())
            }
        } else {
            callback.onResult(false)
        }
    }

    /**
     * Only an app whose package name starts with the prefix below may read the account id that
     * registration stored; any other package gets BCTokenNotAllowedException even when registered.
     */
    override fun getActiveUserId(): String {
        return if (context!!.packageName.startsWith("com.example.partner")) {
            // only accept calls from the partner app
            checkSdkState(BCSdkState.SDK_REGISTERED)
            tokenCore!!.getAccountId()
        } else {
            throw BCTokenNotAllowedException()
        }
    }

    /**
     * The null-safe calls let this run before setup; the chosen language then goes nowhere, but
     * the locale list is still returned.
     */
    override fun setLanguages(languages: List<BCLanguage>): LocaleListCompat {
        val language = getCurrentLanguage(languages)

        tokenRestClient?.setLanguage(language)
        webSocketManager?.setLanguage(language)

        return getCurrentLocaleList(languages)
    }

    /**
     * Returns the device name that registration stored from the wallet response id.
     */
    override fun getPrivaTraID(): String {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        return tokenCore!!.getDeviceName()
    }

    /**
     * An empty id is reported through the callback, while state, network and lock failures throw
     * before that check.
     */
    override fun getRetailerDetail(id: String, callback: BCTokenManager.BCTokenResultCallback<BCRetailer>?) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        if (TextUtils.isEmpty(id)) {
            if (callback != null) {
                callback.onError(BCTokenNotAllowedException())
            }
            return
        }

        object : BCBackgroundTask<Any?, Any?, Any?>() {
            override fun handleBackground(vararg params: Any?): Any? {
                return tokenRestClient!!.fetchAppSwitchHost(
                    tokenCore!!.getSecret(),
                    id
                ).toRetailer()
            }

            override fun handleError(err: Exception) {
                BCLog.e(TAG, err.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Any?) {
                callback?.onResult(result as BCRetailer?)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    override fun getLegal(): BCLegal? {
        return BCLegalRepository.instance.getLegalForState(tokenCore!!.getSdkState())
    }

    override fun getPrivacyUrl(): String? {
        return BCLegalRepository.instance.getDataPrivacyUrl()
    }

    /**
     * A null provider falls back to a default provider built from the HTTPS client's legal URL;
     * the repository is created with the current session and environment.
     */
    override fun setCustomLegalProvider(provider: BCCustomLegalProvider?) {
        BCLegalRepository.create(provider ?: BCDefaultLegalProvider(tokenRestClient!!.legalUrl), tokenCore!!, environment!!)
    }

    override fun syncLegal(callback: BCTokenManager.BCTokenResultCallback<BCLegal>) {
        val repository = BCLegalRepository.instance

        repository.syncLegal(callback)
    }

    /**
     * Returns the cached card at once and, online with a callback, refreshes it on a background
     * task and reports the refreshed copy. Offline, the callback gets BCTokenNoNetworkException
     * but the cached card is still returned; an unknown id gives null and BCTokenNoCardException.
     */
    override fun getCardDetail(id: String, callback: BCTokenManager.BCTokenResultCallback<BCCard>?): BCCard? {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        this.tokenCore!!.ensureUnlocked()

        val cachedCard = this.tokenCore!!.getKeyManager()!!.getCard(id)
        return if (cachedCard != null) {
            if (BCNetworkUtil.isNetworkConnected(context)) {
                if (callback != null) {
                    object : BCBackgroundTask<Any?, Any?, Any?>() {
                        override fun handleBackground(vararg params: Any?): Any? {
                            val cardUpdates = tokenRestClient!!.fetchCard(
                                tokenCore!!.getSecret(), tokenCore!!.getKeyManager()!!.getContractId(id)
                            )
                            // The fetched update goes into the key manager first and the card is
                            // read back, so the callback sees the merged stored card rather than
                            // the raw response.
                            tokenCore!!.getKeyManager()!!.updateCard(cardUpdates)

                            return tokenCore!!.getKeyManager()!!.getCard(id)
                        }

                        override fun handleError(err: Exception) {
                            BCLog.e(TAG, err.message)
                            if (err is BCRestHttpRequestException) {
                                val e1 = err as BCRestHttpRequestException
                                // HTTP 404 means the server no longer knows the card; any other
                                // status becomes an internal error.
                                when (e1.errorCode) {
                                    404 -> callback.onError(BCTokenNoCardException())
                                    else -> callback.onError(BCTokenInternalException())
                                }
                            } else {
                                callback.onError(BCTokenInternalException())
                            }
                        }

                        override fun handleResult(result: Any?) {
                            callback.onResult(result as BCCard?)
                        }
                    }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
                }
                cachedCard
            } else {
                callback?.onError(BCTokenNoNetworkException())
                cachedCard
            }
        } else {
            callback?.onError(BCTokenNoCardException())
            null
        }

    }

    /**
     * Returns the cached cards right away. Only with a callback and network does a background
     * wallet fetch refresh cards, URLs, UI config and flags; without a callback nothing is
     * fetched, and offline the callback gets BCTokenNoNetworkException while the cache is still
     * returned.
     */
    override fun getCards(callback: BCTokenManager.BCTokenResultCallback<List<BCCard>>?): List<BCCard> {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        tokenCore!!.ensureUnlocked()
        val cachedCards = tokenCore!!.getKeyManager()!!.getCards()
        if (BCNetworkUtil.isNetworkConnected(context)) {
            if (callback != null) {
                object : BCBackgroundTask<Any?, Any?, Any?>() {
                    override fun handleBackground(vararg params: Any?): Any? {
                        // The unlock type recorded by verifyUnlock is sent with this fetch;
                        // handleResult then resets it to Unknown, so only the first fetch after an
                        // unlock carries it.
                        val env = tokenRestClient!!.fetchWallet(tokenCore!!.getSecret(), tokenCore!!.getUnlockType())
                        // These three values are the caches that the bottom-sheet, new-card and
                        // portal URL getters read.
                        tokenCore!!.setHost(env.newWebviewUrl)
                        tokenCore!!.setCountryCode(env.newCardUrl)
                        tokenCore!!.setLocale(env.webviewUrl)

                        // Cards are stored before being read back, so the callback and the
                        // onboarding check both use the stored form.
                        tokenCore!!.getKeyManager()!!.setCards(env.cards)

                        tokenCore!!.setUiConfig(env.uiSdkConfig)
                        tokenCore!!.setPinEnabled(env.isShowCardSettingsIcon)
                        tokenCore!!.setAutoLock(env.isShowDefaultCard)
                        tokenCore!!.storeFlag(env.isEnableExtendedCustomTextProvider)

                        val cards = tokenCore!!.getKeyManager()!!.getCards()
                        var hasOnboardedCards = false
                        // A device counts as onboarded once any card is ACTIVE, PREVIEW or
                        // SUSPENDED; cards in other states alone store false.
                        for (card in cards) {
                            if (card.getState() === BCCardState.ACTIVE || card.getState() === BCCardState.PREVIEW || card.getState() === BCCardState.SUSPENDED) {
                                hasOnboardedCards = true
                                break
                            }
                        }

                        sdkPreferences!!.setHasOnboardedCards(hasOnboardedCards)

                        return cards
                    }

                    override fun handleError(err: Exception) {
                        BCLog.e(TAG, err.message)
                        callback.onError(BCTokenInternalException())
                    }

                    override fun handleResult(result: Any?) {
                        @Suppress("UNCHECKED_CAST")
                        val updatedCards = result as List<BCCard>
                        tokenCore!!.setUnlockType(BCUnlockType.BCUnlockTypeUnknown)
                        callback.onResult(updatedCards)
                    }
                }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
            }
            return cachedCards
        } else {
            callback?.onError(BCTokenNoNetworkException())
            return cachedCards
        }
    }

    /**
     * Deletes a card by its contract id; an id without a contract gets BCTokenNoCardException
     * through the callback. The local copy is removed only after the server deletion succeeded.
     */
    override fun removeCard(id: String, callback: BCTokenManager.BCTokenResultCallback<Boolean>?) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()
        val contract_id = tokenCore!!.getKeyManager()!!.getContractId(id)

        if (!TextUtils.isEmpty(contract_id)) {
            object : BCBackgroundTask<Any?, Any?, Any?>() {
                override fun handleBackground(vararg params: Any?): Any? {
                    tokenRestClient!!.deleteCard(
                        tokenCore!!.getSecret(), contract_id
                    )
                    tokenCore!!.getKeyManager()!!.removeCard(contract_id)
                    return true
                }

                override fun handleError(err: Exception) {
                    BCLog.e(TAG, err.message)
                    if (callback != null) {
                        if (err is BCRestHttpRequestException) {
                            val e1 = err as BCRestHttpRequestException
                            when (e1.errorCode) {
                                404 -> callback.onError(BCTokenNoCardException())
                                else -> callback.onError(BCTokenInternalException())
                            }
                        } else {
                            callback.onError(BCTokenInternalException())
                        }
                    }
                }

                override fun handleResult(result: Any?) {
                    callback?.onResult(result as Boolean)
                }
            }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        } else {
            callback?.onError(BCTokenNoCardException())
        }
    }

    /**
     * Opens a portal page for a card. LIMITS and TRANSACTIONS pages need an ACTIVE or PREVIEW
     * card; other deep link types are allowed in any card state. Card checks throw synchronously,
     * before any task starts.
     */
    override fun requestPortalUrlForCard(
        id: String,
        reference: String?,
        type: BCPortalDeepLink,
        callback: BCTokenManager.BCTokenResultCallback<String>?
    ) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        val card = tokenCore!!.getKeyManager()!!.getCard(id)

        if (card != null) {
            if (card.getState() !== BCCardState.ACTIVE && card.getState() !== BCCardState.PREVIEW &&
                (type === BCPortalDeepLink.LIMITS || type === BCPortalDeepLink.TRANSACTIONS)
            ) {
                throw BCTokenCardInvalidStateException()
            }
        } else {
            throw BCTokenNoCardException()
        }

        object : BCBackgroundTask<Any?, Any?, Any?>() {
            override fun handleBackground(vararg params: Any?): Any? {
                val tbUrl = tokenRestClient!!.openPortal(
                    tokenCore!!.getSecret(),
                    type,
                    tokenCore!!.getKeyManager()!!.getContractId(id),
                    reference
                )

                return tbUrl.url
            }

            override fun handleError(err: Exception) {
                BCLog.e(TAG, err.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Any?) {
                callback?.onResult(result as String?)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Requests a payment barcode for an ACTIVE or PREVIEW card and returns the prepared
     * transaction id at once (may be null). Online, the server creates a session and the callback
     * gets the barcode; on failure or offline the prepared id is stored as a used reference so it
     * is sent with the next request.
     */
    override fun requestBarcodeForCard(
        id: String,
        callback: BCTokenManager.BCTokenResultCallback<BCBarcode>?
    ): String? {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        tokenCore!!.ensureUnlocked()

        val card = tokenCore!!.getKeyManager()!!.getCard(id)

        if (card != null) {
            if (card.getState() !== BCCardState.ACTIVE && card.getState() !== BCCardState.PREVIEW) {
                throw BCTokenCardInvalidStateException()
            }
        } else {
            throw BCTokenNoCardException()
        }

        // prepareTransaction must run before getTransactionId so the id belongs to this request.
        tokenCore!!.getKeyManager()!!.prepareTransaction(id)
        val transactionId = tokenCore!!.getKeyManager()!!.getTransactionId(id)

        if (BCNetworkUtil.isNetworkConnected(context)) {
            object : BCBackgroundTask<Any?, Any?, Any?>() {
                override fun handleBackground(vararg params: Any?): Any? {
                    // References left by earlier failed requests are sent with this one and
                    // cleared once the server accepted it.
                    val customerTern = tokenCore!!.getKeyManager()!!.getCustomerTerms(id)
                    val txLimit = tokenCore!!.getKeyManager()!!.getTransactionReferences(id)

                    val br = tokenRestClient!!.createSession(
                        tokenCore!!.getSecret(),
                        tokenCore!!.getSeedHash(),
                        tokenCore!!.getKeyManager()!!.getContractId(id),
                        transactionId,
                        customerTern,
                        txLimit
                    )

                    tokenCore!!.getKeyManager()!!.clearTransactionReferences(id)

                    // Without a new token the task returns null and the callback receives a null
                    // barcode instead of an error.
                    if (br.token() != null) {
                        // Each barcode session returns a new secret that replaces the current one,
                        // along with the card's counter and validity.
                        tokenCore!!.setSecret(br.token())
                        tokenCore!!.getKeyManager()!!.setCounter(id, br.counter())
                        tokenCore!!.getKeyManager()!!.setValidity(id, br.validity())

                        // An empty expiry string becomes null in the barcode.
                        var exp: String? = null
                        if (br.expiry() != null && br.expiry()!!.length > 0) {
                            exp = br.expiry()
                        }

                        connectWebSocket0()

                        // Without a prepared id the server's transaction id is used and tagged
                        // here; with one, the tag is added after the method's synchronous part.
                        return if (transactionId == null) {
                            // without a transaction reference the barcode's transaction id is used
                            tokenCore!!.addTag(br.transactionId())
                            BCBarcode(br.transactionId(), exp, br.validity(), br.type())
                        } else BCBarcode(transactionId, exp, br.validity(), br.type())

                    }
                    return null
                }

                override fun handleError(err: Exception) {
                    BCLog.e(TAG, err.message)
                    if (err.message == null) {
                        BCLog.wtf(TAG, "EMPTY ERROR")
                    }

                    try {
                        // The unused transaction id is recorded with the current time so the next
                        // createSession for this card reports it.
                        if (transactionId != null) {
                            tokenCore!!.getKeyManager()!!.addTransactionReference(
                                id,
                                UsedToken(transactionId, Calendar.getInstance().time)
                            )
                        }
                    } catch (e1: BCTokenException) {
                        BCLog.e(TAG, e1.message)
                    }

                    if (callback != null) {
                        if (err is BCRestHttpRequestException) {
                            val e1 = err as BCRestHttpRequestException
                            // Server messages card_deleted and invalid_card_id become
                            // BCTokenNoCardException, invalid_contract_state becomes
                            // BCTokenCardInvalidStateException, anything else internal.
                            when (e1.message) {
                                "card_deleted", "invalid_card_id" -> callback.onError(
                                    BCTokenNoCardException()
                                )
                                "invalid_contract_state" -> callback.onError(
                                    BCTokenCardInvalidStateException()
                                )
                                else -> callback.onError(BCTokenInternalException())
                            }
                        } else {
                            callback.onError(BCTokenInternalException())
                        }
                    }
                }

                override fun handleResult(result: Any?) {
                    callback?.onResult(result as BCBarcode?)
                }
            }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        } else {
            // Offline the prepared id is stored as used at once, the same way a failed online
            // request stores it.
            if (transactionId != null) {
                tokenCore!!.getKeyManager()!!.addTransactionReference(
                    id,
                    UsedToken(transactionId, Calendar.getInstance().time)
                )
            }
            callback?.onError(BCTokenNoNetworkException())
        }

        // The returned id is tagged in the session whether or not the server call has run or will
        // succeed.
        if (transactionId != null) {
            tokenCore!!.addTag(transactionId)
        }
        return transactionId
    }

    /**
     * Cached cards only, without any network call.
     */
    override fun getOfflineCards(): List<BCCard> {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        tokenCore!!.ensureUnlocked()
        return tokenCore!!.getKeyManager()!!.getCards()
    }

    /**
     * Shortest form: the reference is the empty string and extra is null.
     */
    override fun postQRCode(
        qrCode: String,
        callback: BCTokenManager.BCTokenResultCallback<BCTokenQRCodeResponse>?
    ) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        if (!TextUtils.isEmpty(qrCode)) {
            QrCodeTask(this, qrCode, "", null, callback).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        } else {
            if (callback != null) {
                callback.onError(BCTokenNotAllowedException())
            }
        }
    }

    /**
     * Posts a QR code with a caller reference; extra stays null.
     */
    override fun postQRCode(
        qrCode: String,
        reference: String,
        callback: BCTokenManager.BCTokenResultCallback<BCTokenQRCodeResponse>?
    ) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        if (!TextUtils.isEmpty(qrCode)) {
            QrCodeTask(this, qrCode, reference, null, callback).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        } else {
            if (callback != null) {
                callback.onError(BCTokenNotAllowedException())
            }
        }
    }

    /**
     * All three values go unchanged to createQrCode; an empty qrCode gets
     * BCTokenNotAllowedException through the callback.
     */
    override fun postQRCode(
        qrCode: String,
        reference: String,
        extra: String?,
        callback: BCTokenManager.BCTokenResultCallback<BCTokenQRCodeResponse>?
    ) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        if (!TextUtils.isEmpty(qrCode)) {
            QrCodeTask(this, qrCode, reference, extra, callback).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        } else {
            if (callback != null) {
                callback.onError(BCTokenNotAllowedException())
            }
        }
    }

    /**
     * Same pattern as the following URL and token requests: synchronous state, network and unlock
     * checks, one REST call with the secret, and any failure reported as BCTokenInternalException.
     */
    override fun requestCardRequestToken(callback: BCTokenManager.BCTokenResultCallback<String>?) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        object : BCBackgroundTask<Any?, Any?, Any?>() {
            override fun handleBackground(vararg params: Any?): Any? {
                return tokenRestClient!!.requestCard(tokenCore!!.getSecret()).cardRequestToken
            }

            override fun handleError(err: Exception) {
                BCLog.e(TAG, err.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Any?) {
                callback?.onResult(result as String?)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * reference is passed through to the onboarding request unchecked.
     */
    override fun requestOnboardingUrl(reference: String, callback: BCTokenManager.BCTokenResultCallback<String>?) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        object : BCBackgroundTask<Any?, Any?, Any?>() {
            override fun handleBackground(vararg params: Any?): Any? {
                return tokenRestClient!!.fetchOnboarding(tokenCore!!.getSecret(), reference).url
            }

            override fun handleError(err: Exception) {
                BCLog.e(TAG, err.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Any?) {
                callback?.onResult(result as String?)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    override fun requestDiscoverViewUrl(callback: BCTokenManager.BCTokenResultCallback<String>?) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        object : BCBackgroundTask<Any?, Any?, Any?>() {
            override fun handleBackground(vararg params: Any?): Any? {
                return tokenRestClient!!.fetchDiscoverWebViewUrl(tokenCore!!.getSecret()).url
            }

            override fun handleError(err: Exception) {
                BCLog.e(TAG, err.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Any?) {
                callback?.onResult(result as String?)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    override fun requestTimelineViewUrl(callback: BCTokenManager.BCTokenResultCallback<String>?) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        object : BCBackgroundTask<Any?, Any?, Any?>() {
            override fun handleBackground(vararg params: Any?): Any? {
                return tokenRestClient!!.fetchTimelineWebViewUrl(tokenCore!!.getSecret()).url
            }

            override fun handleError(err: Exception) {
                BCLog.e(TAG, err.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Any?) {
                callback?.onResult(result as String?)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * The response is converted with toBCTutorial on the background thread.
     */
    override fun requestTutorial(callback: BCTokenManager.BCTokenResultCallback<BCTutorial>?) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        object : BCBackgroundTask<Any?, Any?, Any?>() {
            override fun handleBackground(vararg params: Any?): Any? {
                return tokenRestClient!!.fetchTutorial(tokenCore!!.getSecret()).toBCTutorial()
            }

            override fun handleError(err: Exception) {
                BCLog.e(TAG, err.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Any?) {
                callback?.onResult(result as BCTutorial?)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    override fun requestVasPaymentSuccessUrl(callback: BCTokenManager.BCTokenResultCallback<String>?) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        object : BCBackgroundTask<Any?, Any?, Any?>() {
            override fun handleBackground(vararg params: Any?): Any? {
                return tokenRestClient!!.fetchPaymentSuccessWebViewUrl(tokenCore!!.getSecret()).url
            }

            override fun handleError(err: Exception) {
                BCLog.e(TAG, err.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Any?) {
                callback?.onResult(result as String?)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Fixed URL, reported synchronously without any state or network check.
     */
    override fun requestTermsOfConditionsUrl(callback: BCTokenManager.BCTokenResultCallback<String>?) {
        callback?.onResult("https://web.example/de/rechtliches")
    }

    /**
     * Fetches the card menu and orders it by the stored cards. Failed preconditions (not
     * registered, locked, offline) throw only when there is no callback; with one, the fallback
     * menu is reported instead, as it is for server errors, so callback users always get a menu.
     */
    override fun requestCardMenus(callback: BCTokenManager.BCTokenResultCallback<BCCardMenu>?) {
        try {
            checkSdkState(BCSdkState.SDK_REGISTERED)
            tokenCore!!.ensureUnlocked()
            checkNetwork()
        } catch (e: Exception) {
            if (callback == null) {
                throw e
            } else {
                callback.onResult(buildFallbackCardMenu())
                return
            }
        }

        object : BCBackgroundTask<Any?, Any?, Any?>() {
            override fun handleBackground(vararg params: Any?): Any? {
                val cardMenu = tokenRestClient!!.fetchCardMenus(tokenCore!!.getSecret())

                // Cards may be unavailable here; sortByCards then receives null.
                val cards = try {
                    tokenCore!!.getKeyManager()!!.getCards()
                } catch (e: Exception) {
                    /* may not be initialized, ignore */
                    null
                }

                return cardMenu.toBCCardMenu().sortByCards(cards)
            }

            override fun handleError(err: Exception) {
                BCLog.e(TAG, err.message)
                callback?.onResult(buildFallbackCardMenu())
            }

            override fun handleResult(result: Any?) {
                callback?.onResult(result as BCCardMenu?)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     *
     * @param cardId the card ID identifying for the card for which to fetch the card menu
     * @param callback an optional callback reporting the result
     */
    override fun requestCardMenuItemsForCard(cardId: String, callback: BCTokenManager.BCTokenResultCallback<BCCardMenu>?) {
        try {
            checkSdkState(BCSdkState.SDK_REGISTERED)
            tokenCore!!.ensureUnlocked()
            checkNetwork()
        } catch (e: Exception) {
            if (callback == null) {
                throw e
            } else {
                callback.onResult(buildFallbackCardMenu())
                return
            }
        }

        // The per-card menu is fetched without sorting; failures are reported as the fallback menu
        // like requestCardMenus.
        object : BCBackgroundTask<Any?, Any?, Any?>() {
            override fun handleBackground(vararg params: Any?): Any? {
                return tokenRestClient!!.fetchCardMenu(
                    tokenCore!!.getSecret(),
                    cardId
                ).toBCCardMenu()
            }

            override fun handleError(err: Exception) {
                BCLog.e(TAG, err.message)
                callback?.onResult(buildFallbackCardMenu())
            }

            override fun handleResult(result: Any?) {
                callback?.onResult(result as BCCardMenu?)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Returns the loyalty claim token from the server response.
     */
    override fun requestLoyaltyClaimToken(callback: BCTokenManager.BCTokenResultCallback<String>?) {
        checkSdkState(BCSdkState.SDK_REGISTERED)
        checkNetwork()
        tokenCore!!.ensureUnlocked()

        object : BCBackgroundTask<Any?, Any?, Any?>() {
            override fun handleBackground(vararg params: Any?): Any? {
                return tokenRestClient!!.claimLoyaltyToken(tokenCore!!.getSecret()).loyaltyClaimToken
            }

            override fun handleError(err: Exception) {
                BCLog.e(TAG, err.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Any?) {
                callback?.onResult(result as String?)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Parks the notification under its id for acknowledgeNotification before the app hears about
     * it, so the app can acknowledge from inside its callback.
     */
    override fun onReceiveNotification(token: String, id: Long, notification: BCNotification) {
        tokenCore!!.putPendingCallback(id, notification)
        paymentCallback?.onReceiveNotification(token, id, notification.title, notification.message, notification.type)
    }

    /**
     * Forwarded unchanged; nothing is stored in the session.
     */
    override fun onTokenBurned(token: String, burned: Boolean) {
        paymentCallback?.onTokenBurned(token, burned)
    }

    override fun onPaymentDidFail(transactionId: String?, amount: Int, acqTrxId: String?, errorText: String?, extra: String?) {
        paymentCallback?.onPaymentDidFail(transactionId, amount, acqTrxId, errorText, extra)
    }

    override fun onPaymentDidSucceed(transactionId: String?, amount: Int, acqTrxId: String?, info: String?, extra: String?) {
        paymentCallback?.onPaymentDidSucceed(transactionId, amount, acqTrxId, info, extra)
    }

    /**
     * Parks the request under its id for respondPayment before notifying the app; the third
     * argument is always false here.
     */
    override fun onRequestPaymentConfirmation(
        paymentToken: String,
        id: Long,
        request: TokenInfo,
        userVerificationType: BCTransactionType
    ) {
        tokenCore!!.putPendingRequest(id, request)
        paymentCallback?.onRequestPaymentConfirmation(
            paymentToken,
            id,
            false,
            request.validity,
            request.issuer,
            request.subject,
            request.audience,
            request.isRevoked,
            request.scopes,
            userVerificationType
        )
    }

    /**
     * Parks the request for respondMerchantToken; the merchant token itself is only forwarded.
     */
    override fun onRequestMerchantTokenConfirmation(paymentToken: String, id: Long, merchantToken: String?, request: TokenInfo) {
        tokenCore!!.putPendingRequest(id, request)
        paymentCallback?.onRequestMerchantTokenConfirmation(
            paymentToken, id, merchantToken, request.validity,
            request.issuer, request.subject,
            request.audience
        )
    }

    override fun onMerchantTokenUpdate(message: BCMerchantTokenMessage) {
        paymentCallback?.onMerchantTokenUpdate(message)
    }

    override fun onReceiveLoyaltyNotification() {
        loyaltyCallback?.onReceiveLoyaltyNotification()
    }

    /**
     * After an unlock, a client key from before EC keys (RSA) is replaced by an EC key with a
     * certificate of its own (key rotation), and the signature mode is read again.
     */
    private class PostUnlockTask(private val outer: TokenManagerImpl) : BCBackgroundTask<Any?, Any?, Any?>() {
        /**
         * Runs after each unlock. A device already on an EC key returns false at once; otherwise a
         * new EC key's CSR is sent to rotateKey, the returned certificate and UUID are stored, and
         * the REST client and web socket switch to the EC alias. Because initialize prefers an
         * existing EC alias, the next start uses it too.
         */
        override fun handleBackground(vararg params: Any?): Any? {
            if (outer.secureKeyStore!!.isEcKey()) {
                return false
            }
            val keyStore = KeyStoreManager(outer.context, PREFERENCES_NAME_BC_TOKEN_HTTPS_EC, true)
            val response = outer.tokenRestClient!!.rotateKey(outer.tokenCore!!.getSecret(), CsrGenerator.generateCsr(keyStore))
            keyStore.setClientCertificate(PREFERENCES_NAME_BC_TOKEN_SIGNED, response.certificate)
            outer.tokenCore!!.setPassword(response.certUuid)
            // A JWT in the response replaces the secret; without one the current secret is kept.
            response.jwt?.let { outer.tokenCore!!.setSecret(it) }
            // Swapped only after the new certificate is stored, so updateSignatureMode's isEcKey
            // check sees the new key.
            outer.secureKeyStore = keyStore
            outer.tokenRestClient!!.setClientCertificate(PREFERENCES_NAME_BC_TOKEN_SIGNED, PREFERENCES_NAME_BC_TOKEN_HTTPS_EC)
            outer.webSocketManager!!.setClientCertificateSpec(PREFERENCES_NAME_BC_TOKEN_SIGNED, PREFERENCES_NAME_BC_TOKEN_HTTPS_EC)
            outer.updateSignatureMode()
            return true
        }

        /**
         * Errors are only logged; the next unlock tries the migration again because the key is
         * still not EC.
         */
        override fun handleError(e: Exception) {
            BCLog.e(TAG, e.message)
        }

        override fun handleResult(result: Any?) {
        }
    }

    /**
     * Hands on the bottom-sheet URL that the card refresh stores.
     */
    private class BottomSheetUrlCallback(
        private val outer: TokenManagerImpl,
        private val callback: BCTokenManager.BCTokenResultCallback<String>
    ) : BCTokenManager.BCTokenResultCallback<List<BCCard>> {
        /**
         * Reads the value getCards stored with setHost from the wallet's newWebviewUrl after the
         * refresh.
         */
        override fun onResult(result: List<BCCard>?) = callback.onResult(outer.tokenCore!!.getHost())

        override fun onError(e: BCTokenException) = callback.onError(e)
    }

    /**
     * Background task shared by the postQRCode variants: sends the QR code, reference and extra
     * with the current secret and reports the response, mapping any error to
     * BCTokenInternalException.
     */
    private class QrCodeTask(
        private val outer: TokenManagerImpl,
        private val qrCode: String,
        private val reference: String?,
        private val extra: String?,
        private val callback: BCTokenManager.BCTokenResultCallback<BCTokenQRCodeResponse>?
    ) : BCBackgroundTask<Any?, Any?, Any?>() {
        override fun handleBackground(vararg params: Any?): Any? {
            return outer.tokenRestClient!!.createQrCode(
                outer.tokenCore!!.getSecret(),
                qrCode,
                reference,
                extra
            )
        }

        override fun handleError(e: Exception) {
            BCLog.e(TAG, e.message)
            callback?.onError(BCTokenInternalException())
        }

        override fun handleResult(result: Any?) {
            callback?.onResult(result as BCTokenQRCodeResponse?)
        }
    }

    companion object {
        private const val TAG = "BCTokenManager"
        /**
         * Unlock is reset by the fifth consecutive wrong unlock: verifyUnlock compares the
         * incremented counter with >=.
         */
        private const val MAX_UNLOCK_ATTEMPTS = 5
        /**
         * PINs shorter than 4 bytes are rejected by registerPin and changePin; verifyUnlock does
         * not check length.
         */
        private const val MIN_PIN_LENGTH = 4
        /**
         * Name of the older preferences file that initialize clears when the crypto key is
         * missing.
         */
        private const val PREFERENCES_NAME_BC_TOKEN = "at.privatra.sdk.token.BCTokenSharedPreferences"
        /**
         * Key alias for encrypting the preferences; its absence together with old preference
         * entries triggers the wipe in initialize.
         */
        private const val PREFERENCES_NAME_BC_TOKEN_CRYPTO = "at.privatra.sdk.token.BC_TOKEN_CRYPTO"
        private const val PREFERENCES_NAME_BC_TOKEN_HTTPS = "at.privatra.sdk.token.BC_TOKEN_HTTPS"
        /**
         * Alias of the EC client key; PostUnlockTask creates it, and its existence makes
         * initialize pick it over the older alias.
         */
        private const val PREFERENCES_NAME_BC_TOKEN_HTTPS_EC = "at.privatra.sdk.token.BC_TOKEN_HTTPS_EC"
        private const val PREFERENCES_NAME_BC_TOKEN_CA = "at.privatra.sdk.token.BC_TOKEN_CA"
        /**
         * Alias of the signed client certificate used by both the REST client and the web socket;
         * clearSdkData deletes it from the AndroidKeyStore.
         */
        private const val PREFERENCES_NAME_BC_TOKEN_SIGNED = "at.privatra.sdk.token.BC_TOKEN_X-SIGNED"
    }
}
