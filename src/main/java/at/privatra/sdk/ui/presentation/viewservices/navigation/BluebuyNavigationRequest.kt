/*
 * Navigation request carrying a title and an optional vendingMachineSsid, null by default.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class BluebuyNavigationRequest(
    val title: String,
    val vendingMachineSsid: String? = null
) : NavigationRequest()
