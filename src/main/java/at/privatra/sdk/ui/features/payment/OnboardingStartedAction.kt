/*
 * Callback that posts two notifications through the view model's notification repository: first
 * the VAS web view onboarding event, then the onboarding-started tracking event.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnOnboardingStarted
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOnboarding

private class OnboardingStartedAction(private val model: BCUiPaymentViewModel) : () -> Unit {
    override fun invoke() {
        model.notificationRepository.post(BCUiVasWebViewEventOnOnboarding)
        model.notificationRepository.post(BCUiTrackingEventOnOnboardingStarted)
    }
}
