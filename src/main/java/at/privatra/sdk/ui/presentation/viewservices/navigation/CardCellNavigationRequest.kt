/*
 * Navigation request that identifies one card by its cardId string.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class CardCellNavigationRequest(val cardId: String) : NavigationRequest()
