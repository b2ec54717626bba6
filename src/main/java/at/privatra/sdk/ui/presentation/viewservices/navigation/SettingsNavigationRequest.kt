/*
 * Opens the settings screen for the given card menu when navigated.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.token.BCCardMenu

internal class SettingsNavigationRequest(val cardMenu: BCCardMenu) : NavigationRequest()
