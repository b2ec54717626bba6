/*
 * Backs the VAS web view by exposing a VasWebViewCallback whose methods turn page requests into
 * notification posts, device actions, settings writes or navigation requests. Navigation requests
 * are raised on a ViewRequest that the view observes. Location goes into a BehaviorRelay: it is
 * fetched once during construction without forcing a refresh, and again with a forced refresh when
 * the page asks. Construction fails unless the config has appScheme set. The host sets
 * openedFromMainVas and overlayWebViewOptions, and they are read only when a payment starts.
 */
package at.privatra.sdk.ui.features.vas

import android.location.Location
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnOnboardingStarted
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.navigation.ExternalBrowserRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.MailtoRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PhoneRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.ShareRequest
import com.jakewharton.rxrelay3.BehaviorRelay

internal class BCUiVasWebViewViewModel(
    settingsRepository: SettingsRepository,
    notificationRepository: NotificationRepository,
    deviceService: DeviceService,
    private val providerRepository: ProviderRepository,
) : ViewModel() {

    var openedFromMainVas: Boolean? = null
    var overlayWebViewOptions: String? = null

    /**
     * Kept private and mutable so that only this class can raise requests; outside code sees the
     * read-only ViewRequest below.
     */
    private val _navigationRequests = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest>
        get() = _navigationRequests

    val userAgent = settingsRepository.userAgent
    /**
     * Holds the latest location, so a subscriber that arrives after the fetch in init still
     * receives it; it stays empty until the location provider delivers one.
     */
    val location = BehaviorRelay.create<Location>()

    /**
     * Every member reads the repositories at call time, so changes made after construction are
     * seen.
     */
    val webViewCallback = object : VasWebViewCallback {
        override val loyaltyData get() = settingsRepository.loyaltyData

        // Throws instead of reporting false when no card provider is registered.
        override val canPay: Boolean
            get() = providerRepository.cardProvider?.canPay ?: throw Exception("Card provider not set!")

        override fun onVibrate() = deviceService.vibrate()
        override fun onScanner() = notificationRepository.post(BCUiVasWebViewEventOnScanner)
        // Posts two events in this order: the VAS onboarding event first, then the tracking event.
        override fun onOnboarding() {
            notificationRepository.post(BCUiVasWebViewEventOnOnboarding)
            notificationRepository.post(BCUiTrackingEventOnOnboardingStarted)
        }

        override fun onError(errorType: BCUiError) = notificationRepository.post(
            BCUiVasWebViewEventOnError(errorType)
        )

        override fun onClose() = notificationRepository.post(BCUiVasWebViewEventOnClose)
        override fun onSound(soundType: String) = deviceService.playSound(soundType)
        override fun setMiniAppId(id: String) { settingsRepository.miniAppId = id }

        override fun onTitleUpdated(title: String) {
            notificationRepository.post(BCUiVasWebViewEventOnTitleUpdated(title))
        }

        override fun onLoad(url: String) = notificationRepository.post(
            BCUiVasWebViewEventOnLoad(url)
        )

        override fun loadExternalBrowser(url: String) {
            _navigationRequests.raise(ExternalBrowserRequest(url))
        }

        // Unlike the call in init, this forces a refresh and does not catch the exception thrown
        // when no location provider is set.
        override fun onRequestLocation() = loadLocation(true)

        override fun onPayment(paymentParams: String) {
            // Worked cases: if options are set, the result is true; if options are null and
            // openedFromMainVas is false, it is true; if options are null and openedFromMainVas is
            // null or true, it is false, because null == false is false.
            val initialOverlay = (overlayWebViewOptions != null) || (openedFromMainVas == false)
            notificationRepository.post(
                BCUiVasWebViewEventOnPayment(
                    paymentParams,
                    isOverlayWebView = initialOverlay
                )
            )
        }

        override fun onOverlayWebView(
            url: String,
            title: String?,
            heightInPercent: Int,
            options: String?,
            miniAppId: String?,
        ) {
            // The stored miniAppId is replaced only when the page supplies one, and the id is not
            // part of the posted event.
            miniAppId?.let { setMiniAppId(miniAppId) }
            notificationRepository.post(
                BCUiVasWebViewEventOnOverlayWebView(
                    url,
                    title,
                    heightInPercent,
                    options,
                )
            )
        }

        override fun loadMailto(url: String) {
            _navigationRequests.raise(MailtoRequest(url))
        }

        override fun loadPhone(url: String) {
            _navigationRequests.raise(PhoneRequest(url))
        }

        override fun share(content: String) {
            _navigationRequests.raise(ShareRequest(content))
        }
    }

    /**
     * Runs after the property initializers above, so the location relay already exists when
     * loadLocation delivers into it.
     */
    init {
        // make sure config is set
        if (settingsRepository.config.appScheme == null) {
            throw IllegalStateException("Missing Privatra UI SDK config parameter 'appScheme'. Please set config in BCUiSDK.initialize().")
        }

        // loadLocation throws when no location provider is set; swallowing that lets the view
        // model start without a location.
        try {
            // we try to get the location right away
            loadLocation(false)
        } catch (exception: Exception) {
            // ignore error >> just start without location
        }
    }

    /**
     * Error handler for getLocation that drops the error; a failed lookup leaves the relay
     * unchanged.
     */
    private object IgnoreErrorCallback : (BCUiError) -> Unit {
        override fun invoke(value: BCUiError) {
        }
    }

    /**
     * When locationProvider is null, the safe call yields null and the throw is reached. A
     * delivered location goes into the relay, and the last argument is the inverse of
     * forceRefresh.
     */
    private fun loadLocation(forceRefresh: Boolean) {
        providerRepository.locationProvider?.getLocation(
            { this.location.accept(it) },
            IgnoreErrorCallback, !forceRefresh
        ) ?: throw Exception("Location provider provider not set!")
    }
}
