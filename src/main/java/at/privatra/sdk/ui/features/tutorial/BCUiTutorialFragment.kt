package at.privatra.sdk.ui.features.tutorial

import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.features.base.BCUiBaseFragment

/**
 * Fragment to display a tutorial.
 *
 * Use the [createInstance] method to create and populate a [BCUiTutorialFragment] object.
 */
abstract class BCUiTutorialFragment : BCUiBaseFragment() {
    /**
     * The public entry point always returns BCUiTutorialFragmentImpl, which reads the tutorial
     * back from its fragment arguments.
     */
    companion object {
        /**
         * Create an instance with the passed parameter configuration.
         *
         * @param tutorial Tutorial to display.
         * */
        fun createInstance(tutorial: BCTutorial): BCUiTutorialFragment =
            BCUiTutorialFragmentImpl.createInstance(tutorial)
    }
}
