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
import q7.b
import kotlinx.coroutines.launch
import timber.log.Timber
import java.lang.ref.WeakReference

class BCUiPinViewModel(
    private val application: Application,
    private val pinRepository: PinRepository,
    private val notificationRepository: NotificationRepository,
    private val cardRepository: CardRepository,
    private val userRepository: UserRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel()  {

    private val disposables = o9.a()

    private val navigationRequestImpl = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestImpl

    private val messageRequestImpl = ViewRequestImpl<MessageRequest>()
    val messageRequest: ViewRequest<MessageRequest> = messageRequestImpl

    private var isChangingPin = false
    private var isSecondaryFlow = false
    private var isSkippable = false
    private var activityRef: WeakReference<FragmentActivity>? = null

    private var lastPinCode: ByteArray? = null

    private var progressService: ProgressService? = null

    private val pinViewModelSubject: b<PinViewModel> = b.Q()
    private val visibilitySubject: b<Boolean> = b.R(true)
    private val settingsVisibleSubject: b<Boolean> = b.R(true)

    /**
     * Read once when this view model is created.
     */
    val environmentHintVisible: Boolean =
        settingsRepository.config.sdkEnvironment != BCUiEnvironment.PRODUCTION

    /**
     * Built anew on every read so it reflects the current isSkippable.
     */
    private val pinSetupViewModel: PinSetupViewModel
        get() = PinSetupViewModel(
            isSkippable = isSkippable,
            enableTransparentBackground = settingsRepository.config.enableTransparentBackground
        )

    init {
        // Posted once per view model, before any subscription is made.
        notificationRepository.post(BCUiWebViewEventOnAllowResume(false))

        disposables.c(pinViewModelSubject
            .subscribeIO(onNext = ::onPinViewModelChanged))

        disposables.c(notificationRepository.pinViewEvent
            .subscribeIO(onNext = ::onPinViewEvent))

        // On a reset the flow restarts with all flags back to false, so a change, secondary or
        // skippable flow becomes a plain setup or verify.
        disposables.c(pinRepository.didReset
            .subscribeIO(onNext = { onPinReset() }))
    }

    fun initialize(
        isChangingPin: Boolean = false,
        isSecondaryFlow: Boolean = false,
        isSkippable: Boolean = false,
        activity: FragmentActivity
    ) {
        visibilitySubject.accept(userRepository.pinVerificationEnabled)
        val isLocked = pinRepository.isLocked().d()
        // Settings are shown only while locked and not while changing the pin.
        settingsVisibleSubject.accept(isLocked && !isChangingPin)

        this.isChangingPin = isChangingPin
        this.isSecondaryFlow = isSecondaryFlow
        this.isSkippable = isSkippable
        activityRef = WeakReference(activity)

        if (isChangingPin) {
            // Fails with IllegalStateException, after the flags and activity above are already
            // stored.
            check(pinRepository.sdkState == BCSdkState.SDK_REGISTERED) {
                "SdkState must be SDK_REGISTERED, otherwise the pin cannot be changed."
            }

            pinViewModelSubject.accept(createPinVerifyViewModel())
        } else {
            // A when used as a value must be exhaustive, so these two branches cover every
            // BCSdkState.
            val pinViewModel: PinViewModel = when (pinRepository.sdkState) {
                BCSdkState.SDK_NEW -> {
                    PinSetupViewModel(
                        isSkippable = isSkippable,
                        enableTransparentBackground = settingsRepository.config.enableTransparentBackground
                    )
                }
                BCSdkState.SDK_REGISTERED -> {
                    // The biometric prompt runs asynchronously, while the verify view is still
                    // pushed as a fallback.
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
        // The activity is held weakly. Once it has been collected, a reset is ignored.
        val activity = activityRef?.get() ?: return
        initialize(activity = activity)
    }

    private fun onPinViewEvent(value: BCUiPinViewEvent) {
        if (value is BCUiPinViewEventOnBiometrics) {
            unlockWithBiometrics()
        }
    }

    private fun onPinViewModelChanged(value: PinViewModel) {
        // Both subscriptions capture this model, so a pin is handled by the model that produced
        // it. They stay in disposables until onCleared.
        disposables.c(value.success.subscribeIO(onNext = { pinCode -> onPinEntered(value, pinCode) }))
        disposables.c(value.onSettingsButtonClicked.subscribeIO(onNext = { onSettingsButtonClicked() }))
    }

    private fun onPinEntered(value: PinViewModel, pinCode: ByteArray) {
        if (value is PinVerifyViewModel) {
            unlock(pinCode)
        } else if (value is PinSetupViewModel) {
            // The view is hidden until setup or change ends. handleError shows it again only
            // outside the change flow.
            visibilitySubject.accept(false)

            if (isChangingPin) {
                viewModelScope.launch {
                    try {
                        // Without a verified old pin the change stops here and posts nothing.
                        val oldPinCode = lastPinCode ?: return@launch
                        pinRepository.changePin(oldPinCode, pinCode)
                        notificationRepository.post(BCUiPinViewEventOnPinChanged)
                    } catch (e: Exception) {
                        handleError(e)
                    }
                }
            } else {
                // Both dialog actions end in setupPinCode and differ only in the biometrics flag.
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
                                headerImageDrawableId = R.drawable.bcui_ic_biometrics,
                                headerImageTintColorId = R.color.privatra_blue,
                                title = application.getString(R.string.bcui_pinview_dialog_biometrics_title),
                                description = application.getCustomString(R.string.bcui_pinview_dialog_biometrics_message),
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
        viewModelScope.launch {
            try {
                pinRepository.unlock(pinCode)
                if (isChangingPin) {
                    // the verified pin is kept for the change request, then the new pin is asked for
                    lastPinCode = pinCode
                    pinViewModelSubject.accept(pinSetupViewModel)
                } else {
                    notificationRepository.post(BCUiPinViewEventOnPinVerified)
                }
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    private fun setupPinCode(pinCode: ByteArray, useBiometrics: Boolean) {
        viewModelScope.launch {
            try {
                pinRepository.setupPin(pinCode, useBiometrics)
                notificationRepository.post(BCUiPinViewEventOnPinSetup)
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    /**
     * Biometrics is off in the change flow because only a typed pin is kept in lastPinCode for
     * changePin.
     */
    private fun createPinVerifyViewModel() = PinVerifyViewModel(
        viewConfig = PinViewConfig(
            pinLength = PinLength.initialize(pinRepository.pinLength),
            onBiometricsClicked = !isChangingPin && pinRepository.useBiometrics,
            remainingAttempts = pinRepository.numberOfMaxUnlockAttempts
        ),
        enableTransparentBackground = settingsRepository.config.enableTransparentBackground
    )

    private fun handleError(e: Exception) {
        Timber.e(e)
        messageRequestImpl.raise(
            DialogRequest(
                dialogModel = BCUiNetworkError.toDialogModel(context = application, neutralClick = {
                    if (isChangingPin) {
                        notificationRepository.post(BCUiPinViewEventOnPinChanged)
                    } else {
                        // Pushing a model runs onPinViewModelChanged again, which subscribes to
                        // its streams.
                        getPinViewModel().accept(
                            if (getPinViewModel().S() is PinVerifyViewModel) {
                                createPinVerifyViewModel()
                            } else {
                                pinSetupViewModel
                            }
                        )
                        getVisibility().accept(true)
                    }
                })
            )
        )
    }

    /**
     * Failures are ignored, leaving pin entry as the fallback. Nothing happens if the activity is
     * gone.
     */
    private fun unlockWithBiometrics() {
        val activity = activityRef?.get() ?: return
        viewModelScope.launch {
            try {
                val success = pinRepository.unlockWithBiometrics(activity)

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
            notificationRepository.post(BCUiPinViewEventOnSettings)
        }
    }

    //endregion

    //region override

    override fun onCleared() {
        // Releases every subscription made here, including those added per pushed pin model.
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

    fun getPinViewModel(): b<PinViewModel> {
        return pinViewModelSubject
    }

    fun getVisibility(): b<Boolean> {
        return visibilitySubject
    }

    fun getSettingsVisible(): b<Boolean> {
        return settingsVisibleSubject
    }

    //endregion
}
