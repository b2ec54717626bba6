/*
 * Card state holding the URL where onboarding continues.
 */
package at.privatra.sdk.ui.business.models

internal data class CardStateOnboarding(val continueOnboardingUrl: String) :
    CardState()
