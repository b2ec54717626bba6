/*
 * Carries text offered to other apps through a share chooser.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

internal class ShareRequest(val content: String) : NavigationRequest()
