package at.privatra.sdk.ui.features.loader

import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle

/**
 * Fragment which contains the PrivaTra loading indicator animation.
 */
abstract class BCUiLoadingFragment : BCUiBaseFragment() {

    companion object {
        /**
         * Constructs a fragment which represents a loading indicator.
         *
         * @param style the style of the loading indicator
         * @return the loading fragment
         */
        fun createInstance(style: BCUiLoadingIndicatorStyle): BCUiLoadingFragment {
            // Delegates to the implementation, which stores the style in the fragment arguments,
            // so callers see only the abstract type.
            return BCUiLoadingFragmentImpl.createInstance(style)
        }
    }
}
