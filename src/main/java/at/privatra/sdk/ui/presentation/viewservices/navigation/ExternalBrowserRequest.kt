/*
 * Navigation request carrying the url to open in an external browser.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class ExternalBrowserRequest(val url: String) : NavigationRequest()
