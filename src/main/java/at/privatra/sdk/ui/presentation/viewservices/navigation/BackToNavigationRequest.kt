/*
 * Navigation request for going back to the destination identified by name.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class BackToNavigationRequest(val name: String) : NavigationRequest()
