/*
 * Navigation request for a bottom sheet dialog built from model; title may be null and both flags
 * default to false.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.business.models.BCUiDialogModel

class BottomSheetDialogNavigationRequest(
    val title: String?,
    val model: BCUiDialogModel,
    val clearLastBackStackEntry: Boolean = false,
    val allowForAllNavigationHandlers: Boolean = false
) : NavigationRequest()
