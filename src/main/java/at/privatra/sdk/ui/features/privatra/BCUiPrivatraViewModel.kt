/*
 * Turns SDK events into requests for BCUiPrivatraFragment's view services, which it exposes
 * through three read-only pipes for navigation, messages and permissions. Construction fills the
 * shared ProviderRepository with defaults and subscribes to PIN, tutorial, payment and settings
 * events and to PIN resets, all handled on the main thread. A created or verified PIN loads the
 * tutorial, and a PIN change or a tutorial skip leads to payment. An SDK reset dismisses sheets
 * and resets the PIN repository, whose didReset then returns to the first view. The subscriptions
 * end in onCleared.
 */
package at.privatra.sdk.ui.features.privatra

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEvent
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnOpenPinView
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnSdkResetClicked
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinChanged
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.features.provider.BCUiBluetoothProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiCameraProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiLocationProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProviderImpl
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEventOnLoad
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEvent
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEventOnExternalBrowser
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEventOnInternalBrowser
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEventOnSkip
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetWebViewNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DismissBottomSheets
import at.privatra.sdk.ui.presentation.viewservices.navigation.ExternalBrowserRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PaymentNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/**
 * Runs the first-run flow behind BCUiPrivatraFragment: welcome, legal, PIN, tutorial, payment.
 * The card repository, the onboarding service and the lifecycle observer are only resolved with
 * it, so that they run along with the flow.
 */
internal class BCUiPrivatraViewModel(
    application: Application,
    cardRepository: CardRepository,
    notificationRepository: NotificationRepository,
    internal val settingsRepository: SettingsRepository,
    private val pinRepository: PinRepository,
    private val settingsProvider: BCUiSettingsProvider,
    cardProvider: BCUiCardProvider,
    onboardingService: OnboardingService,
    private val pinService: PinService,
    lifecycleObserver: LifecycleObserver,
) : ViewModel(), KoinComponent {

    /**
     * Internal rather than private, so other classes of the module can raise navigation requests;
     * outside the module only the read side below is visible.
     */
    internal val navigationRequestSource = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestSource

    private val messageRequestSource = ViewRequestImpl<MessageRequest>()
    val messageRequest: ViewRequest<MessageRequest> = messageRequestSource

    /**
     * The message and permission pipes are handed to the camera, Bluetooth and location providers
     * in init, so their prompts and dialogs reach whoever subscribes to these read sides.
     */
    private val permissionRequestSource = ViewRequestImpl<PermissionRequest>()
    val permissionRequest: ViewRequest<PermissionRequest> = permissionRequestSource

    var progressService: ProgressService? = null

    /**
     * Resolved from Koin on first access, which is the first line of init.
     */
    private val providerRepository: ProviderRepository by inject()
    /**
     * Holds each subscription made in init until onCleared disposes them.
     */
    private val disposables = CompositeDisposable()

    init {
        // A provider the host has set stays; the SDK's own ones are bound to this flow's requests.
        providerRepository.cardProvider = providerRepository.cardProvider ?: cardProvider
        providerRepository.settingsProvider = providerRepository.settingsProvider ?: settingsProvider
        // The nullable type check passes for null and for an SDK instance made by an earlier view
        // model, which is still bound to that one's pipes; both are replaced, while a host's own
        // implementation fails the check and stays.
        if (providerRepository.cameraProvider is BCUiCameraProviderImpl?) {
            providerRepository.cameraProvider = BCUiCameraProviderImpl(application, permissionRequestSource, messageRequestSource)
        }
        if (providerRepository.bluetoothProvider is BCUiBluetoothProviderImpl?) {
            providerRepository.bluetoothProvider = BCUiBluetoothProviderImpl(application, permissionRequestSource, messageRequestSource)
        }
        if (providerRepository.locationProvider is BCUiLocationProviderImpl?) {
            providerRepository.locationProvider = BCUiLocationProviderImpl(application, permissionRequestSource, messageRequestSource)
        }
        disposables.addAll(
            // subscribed at once, not on an IO thread: toFirstView may post the host's verified PIN right after this
            notificationRepository.pinViewEvent.observeOn(AndroidSchedulers.mainThread()).subscribe(::onPinViewEvent),
            notificationRepository.tutorialEvent.subscribeMain(::onTutorialEvent),
            notificationRepository.paymentViewEvent.subscribeMain(::onPaymentViewEvent),
            pinRepository.didReset.subscribeMain { toFirstView() },
            // the locked PIN screen's menu opens its pages here (the payment screen, where it shows, opens its own sheets)
            notificationRepository.settingsViewEvent.subscribeMain {
                if (it is BCUiSettingsViewEventOnLoad) navigationRequestSource.raise(BottomSheetWebViewNavigationRequest(it.title, it.url))
            },
        )
    }

    /**
     * The host's extra items go to the end of the settings menu.
     */
    fun initialize(menuItems: List<BCCardMenuSectionItem>?) {
        (settingsProvider as? BCUiSettingsProviderImpl)?.additionalSettingItems = menuItems
    }

    /**
     * The PIN service picks the first screen and raises it on the navigation pipe; didReset runs
     * this again after each reset.
     */
    fun toFirstView() {
        pinService.toFirstView(navigationRequestSource)
    }

    /**
     * Reached after a PIN change or a tutorial skip, and callable from outside.
     */
    fun navigateToPayment() {
        navigationRequestSource.raise(PaymentNavigationRequest)
    }

    /**
     * Hiding the flow locks the wallet, as leaving the app does.
     */
    fun onPause() {
        pinRepository.lock()
    }

    private fun onPinViewEvent(event: BCUiPinViewEvent) {
        when (event) {
            // The tutorial loads in viewModelScope, so clearing the view model cancels a load
            // still running; each of these three events starts its own load.
            BCUiPinViewEventOnPinCreated, BCUiPinViewEventOnPinVerified, BCUiPinViewEventOnPinVerifiedWithBiometrics ->
                viewModelScope.launch { TutorialLoader(this@BCUiPrivatraViewModel).load(this) }
            // A changed PIN goes straight to payment without the tutorial; other PIN events, such
            // as forgot, settings or biometrics, are ignored here.
            BCUiPinViewEventOnPinChanged -> navigateToPayment()
            else -> {}
        }
    }

    private fun onTutorialEvent(event: BCUiTutorialEvent) {
        when (event) {
            // Skip ends the tutorial in payment; the browser events open the URL outside or in a
            // bottom sheet, and any other tutorial event, such as the onboarding one, is ignored.
            BCUiTutorialEventOnSkip -> navigateToPayment()
            is BCUiTutorialEventOnExternalBrowser -> navigationRequestSource.raise(ExternalBrowserRequest(event.url))
            is BCUiTutorialEventOnInternalBrowser ->
                navigationRequestSource.raise(BottomSheetWebViewNavigationRequest(event.title, event.url))
            else -> {}
        }
    }

    /**
     * Opening the PIN view passes the event's changePin and useBiometrics flags to the PIN service
     * unchanged; other payment events are ignored.
     */
    private fun onPaymentViewEvent(event: BCUiPaymentViewEvent) {
        when (event) {
            is BCUiPaymentViewEventOnOpenPinView ->
                pinService.toPinView(navigationRequestSource, event.changePin, event.useBiometrics)
            // The reset ends in didReset, which starts the flow again.
            BCUiPaymentViewEventOnSdkResetClicked -> {
                // Sheets are dismissed first so that none stays open over the first view the reset
                // leads to.
                navigationRequestSource.raise(DismissBottomSheets)
                pinRepository.reset()
            }
            else -> {}
        }
    }

    override fun onCleared() {
        // Disposing before super stops the handlers from raising requests once the view model is
        // cleared.
        disposables.dispose()
        super.onCleared()
    }
}
