/*
 * A navigation request that carries only the URL for a web view.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

internal class WebViewNavigationRequest(val url: String) : NavigationRequest()
