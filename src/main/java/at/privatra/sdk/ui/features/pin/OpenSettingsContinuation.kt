/*
 * Builds settings from the card menu and opens them in a bottom sheet titled with the settings
 * title. When no settings result, it shows a network-error dialog in a bottom sheet instead.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiNetworkError
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.features.settings.BCUiSettingsFragment
import at.privatra.sdk.ui.presentation.extensions.isNullOrEmpty
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetDialogNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DismissBottomSheets

internal suspend fun BCUiPinViewModel.OpenSettingsContinuation() {
  val menu = cardRepository.getCardMenu()
  val settings = cardRepository.createSettings(menu)

  if (!settings.isNullOrEmpty()) {
    navigationRequestImpl.raise(
      BottomSheetNavigationRequest(
        BottomSheetModel(
          title = application.getString(R.string.bcui_settings_title)
        ).apply {
          // The settings fragment is created from the built settings and set as the sheet's
          // content after the model is constructed.
          content = BCUiSettingsFragment.createInstance(settings)
        }
      )
    )
  } else {
    navigationRequestImpl.raise(
      BottomSheetDialogNavigationRequest(
        application.getString(R.string.bcui_settings_title),
        BCUiNetworkError.toDialogModel(application) {
          // The error dialog's callback raises DismissBottomSheets and does not reload the menu.
          navigationRequestImpl.raise(DismissBottomSheets)
        })
    )
  }
}
