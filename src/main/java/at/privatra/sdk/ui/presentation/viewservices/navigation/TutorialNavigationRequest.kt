/*
 * Opens the tutorial screen for the given tutorial when navigated.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.token.BCTutorial

internal class TutorialNavigationRequest(val tutorial: BCTutorial) : NavigationRequest()
