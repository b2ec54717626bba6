/*
 * Turns onboarding triggers from the notification repository's event streams into a bottom-sheet
 * web view navigation, which is posted for the payment view. A card-view onboarding event supplies
 * its own title and URL. A VAS web view onboarding event uses the defaults, and a tutorial
 * onboarding event waits for the next payment-view event. Each trigger passes through
 * runOnboardingInterceptor, where an optional custom provider decides whether to proceed; if it
 * declines, the cards are reloaded instead. PIN events keep isInitial, which is handed to that
 * provider. All subscriptions are made in init, so they last as long as the instance.
 */
package at.privatra.sdk.ui.presentation.viewservices.onboarding

import android.content.Context

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnOnboardingStarted
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnboarding
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEvent
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEvent
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEventOnOnboarding
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEvent
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOnboarding
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetWebViewNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEventForPaymentView
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.rx.subscribeIO

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import com.jakewharton.rxrelay3.BehaviorRelay

import timber.log.Timber

internal class OnboardingServiceImpl(
    private val context: Context,
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository,
    private val cardRepository: CardRepository,
    private val progressService: ProgressService,
) : OnboardingService {

    /**
     * Created with a default, so value is never null and the !! in runOnboardingInterceptor holds.
     * The value is true until a PIN is verified, and it is set back to true when a PIN is created.
     */
    private val isInitial = BehaviorRelay.createDefault(true)

    init {
        subscribePinEvents()

        subscribeOnboardingEvents()
    }

    private suspend fun startOnboarding(title: String?, url: String?) {
        // A null url falls back to the repository's onboarding URL. A blank or null result only
        // logs a message and navigates nowhere.
        val onboardingUrl = url ?: cardRepository.getOnboardingUrl()

        if (onboardingUrl.isNullOrBlank()) {
            Timber.d("Invalid onboarding url.")
        } else {
            // A null title falls back to the default web view title string.
            val onboardingTitle = title ?: context.getString(R.string.bcui_onboarding_webview_title)

            val navigationRequest = BottomSheetWebViewNavigationRequest(
                title = onboardingTitle,
                url = onboardingUrl
            )

            notificationRepository.post(
                NavigationEventForPaymentView(navigationRequest)
            )
        }
    }

    private fun subscribeOnboardingEvents() {
        // Each stream is filtered to its onboarding type before its handler runs.
        val tutorialEvents = notificationRepository.getTutorialEvent().filter { isTutorialOnboardingEvent(it) }
        tutorialEvents.subscribeIO { handleTutorialEvent(it) }

        val cardViewEvents = notificationRepository.getCardViewEvent().filter { isCardOnboardingEvent(it) }
        cardViewEvents.subscribeIO { handleCardViewEvent(it) }

        val vasWebViewEvents = notificationRepository.getVasWebViewEvent().filter { isVasWebViewOnboardingEvent(it) }
        vasWebViewEvents.subscribeIO { handleVasWebViewEvent(it) }
    }

    private fun handleCardViewEvent(event: BCUiCardViewEvent) {
        // The filter already passes only this type. The check smart-casts the event so its title
        // and url can be read.
        if (event !is BCUiCardViewEventOnOnboarding) return
        runOnboardingInterceptor(event.title, event.url)
    }

    private fun handlePinEvent(event: BCUiPinViewEvent) {
        when (event) {
            is BCUiPinViewEventOnPinCreated -> isInitial.accept(true)
            is BCUiPinViewEventOnPinVerified, is BCUiPinViewEventOnPinVerifiedWithBiometrics -> {
                isInitial.accept(false)
            }

            else -> {
                // DO NOTHING
            }
        }
    }

    private fun runOnboardingInterceptor(title: String?, url: String?) {
        val customOnboardingProvider = providerRepository.customOnboardingProvider
        if (customOnboardingProvider == null) {
            continueAfterOnboardingInterceptor(true, title, url)
        } else {
            // The progress indicator stays forced on until the provider calls back. If the
            // callback never runs, it stays on and onboarding does not continue.
            progressService.forceProgress(true)
            customOnboardingProvider.getCustomOnboardingInterceptor(isInitial.value!!) { shouldProceed: Boolean ->
                progressService.forceProgress(false)
                continueAfterOnboardingInterceptor(shouldProceed, title, url)
                return@getCustomOnboardingInterceptor
            }
        }
    }

    private fun continueAfterOnboardingInterceptor(
        shouldProceed: Boolean,
        title: String?,
        url: String?
    ) {
        if (shouldProceed) {
            // startOnboarding suspends, so it is launched in GlobalScope. That launch is not tied
            // to any lifecycle and runs on the default dispatcher.
            GlobalScope.launch {
                startOnboarding(title, url)
            }
        } else {
            // When the provider declines, no navigation is posted, and the cards are reloaded.
            cardRepository.reloadCards()
        }
    }

    private fun handlePaymentViewEvent(event: BCUiPaymentViewEvent) {
        runOnboardingInterceptor(null, null)
    }

    private fun handleTutorialEvent(event: BCUiTutorialEvent) {
        // Only the first payment-view event after a tutorial event counts, and its content is
        // ignored. Each tutorial event adds its own one-shot subscription. For example, two
        // tutorial events followed by one payment event run the interceptor twice.
        val paymentEvents = notificationRepository.getPaymentViewEvent().take(1)
        paymentEvents.subscribeIO { handlePaymentViewEvent(it) }
    }

    private fun handleVasWebViewEvent(event: BCUiVasWebViewEvent) {
        // VAS onboarding events carry no title or URL, so the defaults from startOnboarding apply.
        runOnboardingInterceptor(null, null)
    }

    private fun isCardOnboardingEvent(event: BCUiCardViewEvent): Boolean {
        return event is BCUiCardViewEventOnOnboarding
    }

    private fun isTutorialOnboardingEvent(event: BCUiTutorialEvent): Boolean {
        return event is BCUiTutorialEventOnOnboarding
    }

    private fun isVasWebViewOnboardingEvent(event: BCUiVasWebViewEvent): Boolean {
        return event is BCUiVasWebViewEventOnOnboarding
    }

    override fun onOnboardingStarted() {
        // This class's own VAS subscription picks up this event, so calling the method starts the
        // interceptor flow. The tracking event is posted after it.
        notificationRepository.post(BCUiVasWebViewEventOnOnboarding)
        notificationRepository.post(BCUiTrackingEventOnOnboardingStarted)
    }

    private fun subscribePinEvents() {
        // Pin events are not filtered. handlePinEvent ignores types other than PIN created and PIN
        // verified.
        val pinEvents = notificationRepository.getPinViewEvent()
        pinEvents.subscribeIO { handlePinEvent(it) }
    }

}
