/*
 * A NavigationRequest singleton with no fields; the object itself is the whole request.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

object CardContainerNavigationRequest : NavigationRequest()
