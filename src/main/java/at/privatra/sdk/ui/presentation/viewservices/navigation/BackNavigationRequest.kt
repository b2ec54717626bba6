/*
 * Navigation request for going back, with an allowBackFromPin flag defaulting to false.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class BackNavigationRequest(val allowBackFromPin: Boolean = false) : NavigationRequest()
