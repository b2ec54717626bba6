/*
 * Declares one hook, onOnboardingStarted, which takes no arguments and returns nothing.
 */
package at.privatra.sdk.ui.presentation.viewservices.onboarding

interface OnboardingService {
    fun onOnboardingStarted()
}
