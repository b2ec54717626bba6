package at.privatra.sdk.ui.features.webview

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.ExternalBrowserRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.MailtoRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PhoneRequest

/**
 * View model providing webview specific communication between the web view related outside
 * world and the business layer.
 *
 * This view model is not intended to be instantiated directly from external code
 *
 */
internal class BCUiWebViewViewModel(
    settingsRepository: SettingsRepository,
    notificationRepository: NotificationRepository,
    providerRepository: ProviderRepository
) : ViewModel() {
    /**
     * Only the view model raises requests. Others see the read-only ViewRequest.
     */
    private val navigationViewRequest = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationViewRequest

    /**
     * The user agent to pass to all web view related classes.
     */
    val userAgent: String = settingsRepository.userAgent

    /**
     * A member value for the value for showing the progress bar.
     * If the value is true, the progress bar is shown while loading web pages.
     * If the value is false, the progress bar is not shown.
     * By default the progress bar is shown.
     */
    var isProgressBarEnabled: Boolean = true

    /**
     * Callback forwarding web view events as notifications and navigation requests.
     */
    val webViewCallback: WebViewCallback

    init {
        // Construction fails with IllegalStateException when appScheme is not configured. The
        // value itself is not used here.
        settingsRepository.config.appScheme
            ?: throw IllegalStateException("Missing Privatra UI SDK config parameter 'appScheme'. Please set config in BCUiSDK.initialize().")
        // Page status callbacks become notifications for any subscriber. Link callbacks become
        // navigation requests, which the fragment hands to its NavigationService.
        webViewCallback = object : WebViewCallback {
            override fun onShowLoading(show: Boolean) {
                notificationRepository.post(BCUiWebViewEventOnLoading(show))
            }

            override fun onLoadingProgressChanged(progress: Int) {
                notificationRepository.post(BCUiWebViewEventOnLoadingProgressChanged(progress))
            }

            override fun onTitleUpdated(title: String) {
                notificationRepository.post(BCUiWebViewEventOnTitleUpdated(title))
            }

            override fun onError(errorType: BCUiError) {
                notificationRepository.post(BCUiWebViewEventOnError(errorType))
            }

            override fun onClose() {
                notificationRepository.post(BCUiWebViewEventOnClose)
            }

            override fun onAllowResume(allowed: Boolean) {
                notificationRepository.post(BCUiWebViewEventOnAllowResume(allowed))
            }

            override fun loadMailto(url: String) {
                navigationViewRequest.raise(MailtoRequest(url))
            }

            override fun loadPhone(url: String) {
                navigationViewRequest.raise(PhoneRequest(url))
            }

            override fun loadExternalBrowser(url: String) {
                navigationViewRequest.raise(ExternalBrowserRequest(url))
            }

            override fun requestLocationPermission(
                success: () -> Unit,
                error: (BCUiError) -> Unit
            ) {
                // Without a location provider, neither success nor error is ever called.
                providerRepository.locationProvider?.let { locationProvider ->
                    locationProvider.requestLocationPermission(
                        onPermissionGranted = {
                            success()
                        },
                        onPermissionDenied = {
                            error(it)
                        }
                    )
                }
            }
        }
    }
}
