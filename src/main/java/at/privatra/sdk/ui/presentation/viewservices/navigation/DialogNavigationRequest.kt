/*
 * Navigation request carrying the BCUiDialogModel for a dialog reached through navigation.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.business.models.BCUiDialogModel

class DialogNavigationRequest(val model: BCUiDialogModel) : NavigationRequest()
