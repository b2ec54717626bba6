package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.common.webview.BCUiWebNavigable

/**
 * This classes represents a simple webview.
 *
 * It allows to directly provide a URL to load in the load function.
 *
 */
abstract class BCUiWebViewFragment : BCUiBaseFragment(), BCUiWebNavigable {

    /**
     * A member variable for the value for showing the progress bar.
     * If the value is true, the progress bar is shown while loading web pages.
     * If the value is false, the progress bar is not shown.
     * By default the progress bar is shown.
     */
    var isProgressBarEnabled: Boolean = true

    /**
     * Loads the given URL in the web view.
     */
    abstract override fun load(url: String)

    companion object {
        // A URL passed to load() before the view exists is kept and loaded once the view is
        // created.
        fun createInstance(): BCUiWebViewFragment {
            return BCUiWebViewFragmentImpl.createInstance()
        }
    }
}
