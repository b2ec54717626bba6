/*
 * Wraps the token manager's PIN, biometric and lock operations and republishes their state through
 * Rx relays: a locked flag, a failed-unlock counter and a reset signal. Suspend methods turn the
 * token manager's callbacks into coroutine results, and most of them then refresh the counter and
 * the lock relay so subscribers see the new state. The constructor subscribes to foreground
 * changes, web view, bottom sheet and card events. A shared resumeAllowed flag set by those events
 * decides whether returning to the foreground republishes the lock state.
 */
package at.privatra.sdk.ui.business.pin

import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.token.BCBiometricPromptInfo
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenFingerprintException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEventOnClose
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnScanClicked
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnAllowResume
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.utils.coroutines.awaitCallback
import at.privatra.sdk.ui.utils.rx.subscribeIO
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable
import org.koin.core.Koin
import timber.log.Timber

internal class PinRepositoryImpl(
    private val tokenManager: BCTokenManager,
    private val settingsRepository: SettingsRepository,
    private val userRepository: UserRepository,
    lifecycleObserver: LifecycleObserver,
    notificationRepository: NotificationRepository
) : PinRepository, KoinComponent {

    /**
     * Seeded with 0 so subscribers get a value at once; the public view drops repeats, so two
     * refreshes that both read 2 emit only once.
     */
    private val numberOfFailedUnlocksSubject = BehaviorRelay.createDefault(0)
    override val numberOfFailedUnlocks: Observable<Int> =
        numberOfFailedUnlocksSubject.distinctUntilChanged()
    /**
     * True means locked, taken from the token manager's isUnlocked when the repository is built;
     * updateLockState is the only writer afterwards.
     */
    private val lockStateSubject: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(
        !tokenManager.isUnlocked
    )
    private val resetSubject: PublishRelay<Unit> = PublishRelay.create<Unit>()
    override val didReset: PublishRelay<Unit> = resetSubject

    override var resetToken: PublishRelay<Unit> = PublishRelay.create()

    /**
     * Turned on or off by web view resume events and cleared whenever a bottom sheet closes; while
     * true, foreground changes refresh only the counter and leave the lock relay alone.
     */
    private var resumeAllowed: Boolean = false

    init {
        refreshNumberOfFailedUnlocks()

        lifecycleObserver
            .isForeground()
            .distinctUntilChanged()
            .subscribeIO {
                // Runs on every foreground change, going to background as well as coming back.
                refreshNumberOfFailedUnlocks()
                if (!resumeAllowed) {
                    updateLockState()
                }
            }

        registerResetCallback()

        notificationRepository.webViewEvent.subscribeIO {
            if (it is BCUiWebViewEventOnAllowResume) resumeAllowed = it.isResumeAllowed
        }

        notificationRepository.bottomSheetViewEvent.subscribeIO {
            if (it is BottomSheetViewEventOnClose) resumeAllowed = false
        }

        // Any of the three sources clears miniAppId: going to background, the lock relay emitting
        // true, or a scan click on a card. The lock relay replays its current value on
        // subscription, so a repository built while locked clears it at once.
        Observable.merge(
            lifecycleObserver
                .isForeground()
                .distinctUntilChanged()
                .filter { foreground -> !foreground }
                .map { Unit },
            isLocked().filter { isLocked -> isLocked }.map { Unit },
            notificationRepository.cardViewEvent
                .filter { it is BCUiCardViewEventOnScanClicked }
                .map { Unit }
        ).subscribeIO {
            settingsRepository.miniAppId = null
        }
    }

    /**
     * Outside the registered state the token manager is not asked, and 0 is published instead.
     */
    internal fun refreshNumberOfFailedUnlocks() {
        if (sdkState == BCSdkState.SDK_REGISTERED) {
            val numberOfFailedUnlocks = tokenManager.numOfFailedUnlocks
            numberOfFailedUnlocksSubject.accept(numberOfFailedUnlocks)
        } else {
            numberOfFailedUnlocksSubject.accept(0)
        }
    }

    override val numberOfMaxUnlockAttempts: Int
        get() = tokenManager.numOfMaxUnlockAttempts

    override val pinLength: Int
        get() = tokenManager.pinLength

    override val sdkState: BCSdkState
        get() = tokenManager.state

    /**
     * All three must hold: the user's stored choice, fingerprint active in the token and
     * fingerprint available on the device.
     */
    override val useBiometrics: Boolean
        get() = userRepository.useBiometrics && tokenManager.isFingerprintActive && tokenManager.isFingerprintAvailable

    override fun isBiometricsAvailable(): Boolean {
        return tokenManager.isFingerprintAvailable
    }

    override fun isLocked(): Observable<Boolean> {
        return lockStateSubject
    }

    override fun reset() {
        tokenManager.reset()
    }

    override fun lock() {
        tokenManager.lock()
        updateLockState()
    }

    /**
     * The check throws IllegalStateException before anything changes if sdkHost is null. The
     * biometrics preference is stored before setup runs, so it stays set whatever setup returns.
     */
    override suspend fun setupPin(pinCode: ByteArray, useBiometrics: Boolean): Boolean {
        val sdkHost = settingsRepository.config.sdkHost
        check(sdkHost != null) { "Missing Privatra UI SDK config parameter 'sdkHost'. Please set config in BCUiSDK.initialize()." }
        userRepository.useBiometrics = useBiometrics
        val setupPinResult = awaitCallback<Boolean> {
            tokenManager.setupPin(
                pinCode,
                sdkHost,
                settingsRepository.config.hostAppUserId,
                useBiometrics,
                it
            )
        }
        // Setup can change the registered state and the unlock status, so both relays are read
        // again here.
        refreshNumberOfFailedUnlocks()
        updateLockState()
        return setupPinResult
    }

    /**
     * A BCTokenException here is swallowed, so callers can stop biometrics without handling
     * errors.
     */
    override suspend fun stopUnlockWithBiometrics() {
        try {
            tokenManager.stopUnlockWithBiometric()
        } catch (e: BCTokenException) {
        }
    }

    /**
     * Biometrics are requested when either the argument or the stored preference is true. With
     * blockUpdateLockState set, the counter is still refreshed but the lock relay is left for the
     * caller to update via updateLockState.
     */
    override suspend fun unlock(
        pinCode: ByteArray,
        blockUpdateLockState: Boolean,
        useBiometrics: Boolean
    ): Boolean {
        // Make sure we are locked before we start the unlock flow
        tokenManager.lock()

        // Any exception is logged and turned into false, the same result a rejected PIN gives.
        val unlockPinResult = try {
            awaitCallback<Boolean> {
                tokenManager.unlockWithPin(
                    pinCode,
                    useBiometrics || userRepository.useBiometrics,
                    it
                )
            }
        } catch (e: Exception) {
            Timber.e(e)
            false
        }

        refreshNumberOfFailedUnlocks()
        if (!blockUpdateLockState) {
            updateLockState()
        }
        return unlockPinResult
    }

    @Throws(BCTokenException::class)
    override suspend fun unlockWithBiometrics(activity: FragmentActivity): Boolean {
        val title: String = activity.getString(R.string.bcui_pinview_dialog_biometrics_prompt_title)
        val description: String =
            activity.getString(R.string.bcui_pinview_dialog_biometrics_prompt_message)
        val negativeButtonText: String = activity.getString(R.string.bcui_button_cancel)
        // Each callback checks cont.isActive so the coroutine is resumed at most once and not
        // after it was cancelled.
        return suspendCancellableCoroutine { cont ->
            tokenManager.unlockWithBiometric(
                activity,
                BCBiometricPromptInfo(
                    title, "", description, negativeButtonText
                ),
                object : BCTokenManager.BCTokenFingerprintCallback {
                    // Only this path refreshes the counter and lock relay; both error callbacks
                    // resume with the exception and leave the relays as they were.
                    override fun onUnlockResult(result: Boolean) {
                        if (cont.isActive) {
                            refreshNumberOfFailedUnlocks()
                            updateLockState()
                            cont.resumeWith(Result.success(result))
                        }
                    }

                    override fun onUnlockError(e: BCTokenException) {
                        if (cont.isActive) {
                            cont.resumeWithException(e)
                        }
                    }

                    override fun onAuthenticationSucceeded() {
                        // Not needed
                    }

                    override fun onAuthenticationError(e: BCTokenFingerprintException) {
                        if (cont.isActive) {
                            cont.resumeWithException(e)
                        }
                    }

                    override fun onAuthenticationFailed(e: BCTokenFingerprintException) {
                        // Not needed
                    }
                }
            )
        }
    }

    /**
     * Reads the token manager fresh and returns the value it published; the relay emits even when
     * the value has not changed.
     */
    override fun updateLockState(): Boolean {
        val newLockState = !tokenManager.isUnlocked
        lockStateSubject.accept(newLockState)
        return newLockState
    }

    /**
     * Unlike the other operations, the relays are not refreshed after a PIN change.
     */
    override suspend fun changePin(oldPin: ByteArray, newPin: ByteArray): Boolean {
        return awaitCallback {
            tokenManager.changePin(
                oldPin,
                newPin,
                userRepository.useBiometrics,
                it
            )
        }
    }

    /**
     * On reset, didReset fires first, so its subscribers run before the lock and counter relays
     * are updated.
     */
    private fun registerResetCallback() {
        tokenManager.setResetCallback(object : BCTokenManager.BCTokenResetCallback {
            override fun onReset() {
                resetSubject.accept(Unit)
                updateLockState()
                refreshNumberOfFailedUnlocks()
            }

            override fun onError(e: BCTokenException) {
                // Not needed
            }

            override fun onResetInvalidKeystore() {
                // Not needed
            }
        })
    }

    /**
     * Simply delegates to the KoinComponent default.
     */
    override fun getKoin(): Koin {
        return super.getKoin()
    }
}
