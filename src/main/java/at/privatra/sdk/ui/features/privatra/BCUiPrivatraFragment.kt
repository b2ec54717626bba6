/*
 * Exposes the SDK fragment publicly: createInstance hands construction to the internal
 * implementation, and onBackPressed lets the host forward back presses.
 */
package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUiNavigationHandler

abstract class BCUiPrivatraFragment : BCUiNavigationHandler() {
  companion object {
    fun createInstance(menuItemList: List<BCCardMenuSectionItem>? = null): BCUiPrivatraFragment =
      BCUiPrivatraFragmentImpl.createInstance(menuItemList)
  }

  abstract fun onBackPressed(): Boolean
}
