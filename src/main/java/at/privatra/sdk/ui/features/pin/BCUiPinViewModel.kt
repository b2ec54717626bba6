/*
 * Drives a PIN screen: it decides whether the user sets up a new PIN or verifies an existing one,
 * and publishes that choice and the view's visibility through relays that the view observes.
 * Entered codes are routed to unlock, setup or change-PIN work launched in viewModelScope.
 * initialize must run with an activity first, because biometric unlock and reset handling read the
 * weak activity reference it stores. Each PinViewModel pushed into the relay gets its success and
 * settings-button streams subscribed. handleError shows a network-error dialog whose action either
 * posts a pin-changed event or rebuilds the current screen.
 */
package at.privatra.sdk.ui.features.pin

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.models.BCUiNetworkError
import at.privatra.sdk.ui.business.models.PinLength
import at.privatra.sdk.ui.business.models.PinViewConfig
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnAllowResume
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.launch
import timber.log.Timber
import java.lang.ref.WeakReference

internal class BCUiPinViewModel(
    internal val application: Application,
    internal val pinRepository: PinRepository,
    internal val notificationRepository: NotificationRepository,
    internal val cardRepository: CardRepository,
    private val userRepository: UserRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel()  {

    /**
     * Holds every subscription made here, including the ones added for each PinViewModel in
     * onPinViewModelChanged. They are all disposed together only in onCleared, so a replaced view
     * model keeps its subscriptions until then.
     */
    private val disposables = CompositeDisposable()

    internal val navigationRequestImpl = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestImpl

    internal val messageRequestImpl = ViewRequestImpl<MessageRequest>()
    val messageRequest: ViewRequest<MessageRequest> = messageRequestImpl

    internal var isChangingPin = false
    internal var isSecondaryFlow = false
    private var isSkippable = false
    /**
     * Weak, so this view model never keeps the activity alive. It stays null until initialize
     * runs.
     */
    private var activityRef: WeakReference<FragmentActivity>? = null

    internal var lastPinCode: ByteArray? = null

    internal var progressService: ProgressService? = null

    /**
     * Has no default, so observers receive nothing until initialize pushes a setup or verify
     * model.
     */
    private val pinViewModelSubject: BehaviorRelay<PinViewModel> = BehaviorRelay.create()
    /**
     * Starts true. initialize replaces it with pinVerificationEnabled, and entering a setup PIN
     * sets it to false.
     */
    private val visibilitySubject: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(true)
    private val settingsVisibleSubject: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(true)

    /**
     * Evaluated once, at construction.
     */
    val environmentHintVisible: Boolean =
        settingsRepository.config.sdkEnvironment != BCUiEnvironment.PRODUCTION

    /**
     * Builds a new instance on every read, so each access has fresh success and settings streams.
     */
    internal val pinSetupViewModel: PinSetupViewModel
        get() = PinSetupViewModel(
            showPinInfoEnabled = isSkippable,
            enableTransparentBackground = settingsRepository.config.enableTransparentBackground
        )

    init {
        // Posts an allow-resume event with false as soon as the view model is created.
        notificationRepository.post(BCUiWebViewEventOnAllowResume(false))

        // Every model accepted into the relay, whether from initialize or handleError, is wired up
        // by onPinViewModelChanged.
        disposables.add(pinViewModelSubject
            .subscribeIO(::onPinViewModelChanged))

        disposables.add(notificationRepository.pinViewEvent
            .subscribeIO(::onPinViewEvent))

        // A repository reset reruns initialize with the activity only, so all three flags fall
        // back to false.
        disposables.add(pinRepository.didReset
            .subscribeIO { onPinReset() })
    }

    fun initialize(
        isChangingPin: Boolean = false,
        isSecondaryFlow: Boolean = false,
        isSkippable: Boolean = false,
        activity: FragmentActivity
    ) {
        // The value from pinVerificationEnabled decides whether the PIN view starts visible.
        visibilitySubject.accept(userRepository.pinVerificationEnabled)
        // blockingFirst blocks the calling thread until isLocked emits.
        val isLocked = pinRepository.isLocked().blockingFirst()
        // Example: locked and not changing the PIN shows settings, while locked during a PIN
        // change hides them.
        settingsVisibleSubject.accept(isLocked && !isChangingPin)

        this.isChangingPin = isChangingPin
        this.isSecondaryFlow = isSecondaryFlow
        this.isSkippable = isSkippable
        activityRef = WeakReference(activity)

        if (isChangingPin) {
            // Throws IllegalStateException before any model is pushed if the SDK is not
            // registered.
            check(pinRepository.sdkState == BCSdkState.SDK_REGISTERED) {
                "SdkState must be SDK_REGISTERED, otherwise the pin cannot be changed."
            }

            pinViewModelSubject.accept(createPinVerifyViewModel())
        } else {
            val pinViewModel: PinViewModel = when (pinRepository.sdkState) {
                BCSdkState.SDK_NEW -> {
                    PinSetupViewModel(
                        showPinInfoEnabled = isSkippable,
                        enableTransparentBackground = settingsRepository.config.enableTransparentBackground
                    )
                }
                BCSdkState.SDK_REGISTERED -> {
                    // The biometric prompt is only launched here. The verify model is still
                    // pushed, so PIN entry stays available if biometrics fail.
                    if (pinRepository.useBiometrics) {
                        unlockWithBiometrics()
                    }
                    createPinVerifyViewModel()
                }
            }
            pinViewModelSubject.accept(pinViewModel)
        }
    }

    //region private

    private fun onPinReset() {
        // A reset that arrives after the activity has been collected is ignored.
        val activity = activityRef?.get() ?: return
        initialize(activity = activity)
    }

    private fun onPinViewEvent(value: BCUiPinViewEvent) {
        if (value is BCUiPinViewEventOnBiometrics) {
            unlockWithBiometrics()
        }
    }

    private fun onPinViewModelChanged(value: PinViewModel) {
        // The model is passed along with the code, so onPinEntered can tell verify entries from
        // setup entries.
        disposables.add(value.success.subscribeIO { pinCode -> onPinEntered(value, pinCode) })
        disposables.add(value.onSettingsButtonClicked.subscribeIO { onSettingsButtonClicked() })
    }

    private fun onPinEntered(value: PinViewModel, pinCode: ByteArray) {
        if (value is PinVerifyViewModel) {
            unlock(pinCode)
        } else if (value is PinSetupViewModel) {
            // Hides the PIN view while the new code is processed.
            visibilitySubject.accept(false)

            if (isChangingPin) {
                viewModelScope.launch { ChangePinCodeContinuation(pinCode) }
            } else {
                // When biometrics are available, the user chooses in a dialog. Both actions call
                // setupPinCode and differ only in the useBiometrics flag.
                if (pinRepository.isBiometricsAvailable()) {
                    val skipAction = BCUiDialogModel.ActionModel(
                        title = application.getString(R.string.bcui_button_skip),
                        type = BCUiDialogModel.ActionModel.Type.CANCEL
                    )
                    skipAction.action = { setupPinCode(pinCode, false) }
                    val biometricsAction = BCUiDialogModel.ActionModel(
                        title = application.getString(R.string.bcui_pinview_dialog_biometrics_cta),
                        type = BCUiDialogModel.ActionModel.Type.PRIMARY
                    )
                    biometricsAction.action = { setupPinCode(pinCode, true) }
                    messageRequestImpl.raise(
                        DialogRequest(
                            BCUiDialogModel(
                                iconRes = R.drawable.bcui_ic_biometrics,
                                iconTintColorRes = R.color.privatra_blue,
                                title = application.getString(R.string.bcui_pinview_dialog_biometrics_title),
                                message = application.getCustomString(R.string.bcui_pinview_dialog_biometrics_message),
                                actions = listOf(skipAction, biometricsAction)
                            )
                        )
                    )
                } else {
                    setupPinCode(pinCode, false)
                }
            }
        }
    }

    private fun unlock(pinCode: ByteArray) {
        // The launched coroutine's own scope is handed to execute.
        viewModelScope.launch { UnlockCoroutine(this@BCUiPinViewModel, pinCode).execute(this) }
    }

    internal fun setupPinCode(pinCode: ByteArray, useBiometrics: Boolean) {
        viewModelScope.launch { SetupPinCodeCoroutine(this@BCUiPinViewModel, pinCode, useBiometrics).execute(this) }
    }

    private fun createPinVerifyViewModel() = PinVerifyViewModel(
        config = PinViewConfig(
            pinLength = PinLength.initialize(pinRepository.pinLength),
            useBiometrics = !isChangingPin && pinRepository.useBiometrics,
            numberOfMaxUnlockAttempts = pinRepository.numberOfMaxUnlockAttempts
        ),
        enableTransparentBackground = settingsRepository.config.enableTransparentBackground
    )

    /**
     * Logs the exception, then raises a network-error dialog. What its action does depends on
     * isChangingPin and on the current screen type.
     */
    internal fun handleError(e: Exception) {
        Timber.e(e)
        messageRequestImpl.raise(
            DialogRequest(
                model = BCUiNetworkError.toDialogModel(context = application, action = {
                    if (isChangingPin) {
                        // During a PIN change the action only posts a pin-changed event and does
                        // not rebuild any screen.
                        notificationRepository.post(BCUiPinViewEventOnPinChanged)
                    } else {
                        // Pushes a fresh model of the same kind as the current one, which wires
                        // new subscriptions through onPinViewModelChanged. Example: if the current
                        // value is a PinSetupViewModel, the pinSetupViewModel getter builds a new
                        // one.
                        getPinViewModel().accept(
                            if (getPinViewModel().value is PinVerifyViewModel) {
                                createPinVerifyViewModel()
                            } else {
                                pinSetupViewModel
                            }
                        )
                        // Restores the visibility that onPinEntered turned off.
                        getVisibility().accept(true)
                    }
                })
            )
        )
    }

    private fun unlockWithBiometrics() {
        // Does nothing if initialize has not stored an activity or the activity is gone.
        val activity = activityRef?.get() ?: return
        viewModelScope.launch {
            try {
                val success = pinRepository.unlockWithBiometrics(activity)

                // A false result posts nothing, so the user simply stays on PIN entry.
                if (success) {
                    notificationRepository.post(BCUiPinViewEventOnPinVerifiedWithBiometrics)
                }
            } catch (e: Exception) {
                //nothing to do.
            }
        }
    }

    private fun onSettingsButtonClicked() {
        viewModelScope.launch {
            // The settings event is posted before OpenSettingsContinuation runs.
            notificationRepository.post(BCUiPinViewEventOnSettings)
            OpenSettingsContinuation()
        }
    }

    //endregion

    //region override

    override fun onCleared() {
        // Disposing here also ends the per-model subscriptions added in onPinViewModelChanged.
        disposables.dispose()
        super.onCleared()
    }

    //endregion

    //region getter, setter

    fun getProgressService(): ProgressService? {
        return progressService
    }

    fun setProgressService(value: ProgressService?) {
        progressService = value
    }

    /**
     * Returns the relay itself rather than a read-only view, so callers can push models, as
     * handleError does.
     */
    fun getPinViewModel(): BehaviorRelay<PinViewModel> {
        return pinViewModelSubject
    }

    fun getVisibility(): BehaviorRelay<Boolean> {
        return visibilitySubject
    }

    fun getSettingsVisible(): BehaviorRelay<Boolean> {
        return settingsVisibleSubject
    }

    //endregion
}
