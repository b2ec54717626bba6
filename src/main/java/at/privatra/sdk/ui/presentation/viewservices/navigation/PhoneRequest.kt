/*
 * Carries the number URI opened in the dialer by the navigation service.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

internal class PhoneRequest(val url: String) : NavigationRequest()
