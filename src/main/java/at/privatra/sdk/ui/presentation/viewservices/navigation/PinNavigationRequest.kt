/*
 * Opens the pin screen; both flags default to false when omitted.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

internal class PinNavigationRequest(val changePin: Boolean = false, val useBiometrics: Boolean = false) : NavigationRequest()
