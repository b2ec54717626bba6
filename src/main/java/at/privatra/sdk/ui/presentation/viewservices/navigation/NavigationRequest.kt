/*
 * Sealed root of the navigation request classes in this package.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

sealed class NavigationRequest
