/*
 * Navigation request carrying the url string for a mailto request.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class MailtoRequest (val url: String) : NavigationRequest()
