/*
 * Navigation request carrying the VendingMachine for the product choice destination.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.business.bluebuy.VendingMachine

class ChooseProductNavigationRequest(val machine: VendingMachine) : NavigationRequest()
