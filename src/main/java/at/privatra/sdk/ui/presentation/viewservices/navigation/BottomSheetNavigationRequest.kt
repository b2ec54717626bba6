/*
 * Navigation request carrying the BottomSheetModel to present as a bottom sheet.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.business.models.BottomSheetModel

class BottomSheetNavigationRequest(val model: BottomSheetModel) : NavigationRequest()
