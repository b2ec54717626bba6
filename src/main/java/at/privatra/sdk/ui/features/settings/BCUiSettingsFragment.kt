/*
 * Public entry point for the settings screen; createInstance passes the card menu to the internal
 * implementation, which builds the fragment.
 */
package at.privatra.sdk.ui.features.settings

import at.privatra.sdk.token.BCCardMenu
import at.privatra.sdk.ui.features.base.BCUiBaseFragment

abstract class BCUiSettingsFragment : BCUiBaseFragment() {
    companion object {
        fun createInstance(cardMenu: BCCardMenu) : BCUiSettingsFragment {
            return BCUiSettingsFragmentImpl.createInstance(cardMenu)
        }
    }
}
