/*
 * Declares the welcome screen's abstract fragment type, and its factory returns an instance of
 * BCUiWelcomeFragmentImpl.
 */
package at.privatra.sdk.ui.features.welcome

import at.privatra.sdk.ui.features.base.BCUiBaseFragment

@Suppress("WeakerAccess")
internal abstract class BCUiWelcomeFragment : BCUiBaseFragment() {

    /** Public static factory */
    companion object {
        fun createInstance(): BCUiWelcomeFragment {
            return BCUiWelcomeFragmentImpl.createInstance()
        }
    }
}
