/*
 * Callback that posts only the VAS web view onboarding event through the view model's notification
 * repository.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOnboarding

private class PostVasOnboardingAction(private val model: BCUiPaymentViewModel) : () -> Unit {
    override fun invoke() {
        model.notificationRepository.post(BCUiVasWebViewEventOnOnboarding)
    }
}
