/*
 * Pops to the first back stack entry; popInclusive also removes that entry.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

internal class RootNavigationRequest @JvmOverloads constructor(val popInclusive: Boolean = false) : NavigationRequest()
