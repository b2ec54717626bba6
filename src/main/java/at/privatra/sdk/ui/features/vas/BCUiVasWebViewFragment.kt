/*
 * Abstract fragment contract for loading URLs and setting a card id; the companion builds
 * instances by delegating to BCUiVasWebViewFragmentImpl.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.common.webview.BCUiWebNavigable

abstract class BCUiVasWebViewFragment : BCUiBaseFragment(), BCUiWebNavigable {
    abstract override fun load(url: String)

    companion object {
        // Both values are stored in the fragment's arguments bundle.
        fun createInstance(
            overlayWebViewOptions: String?,
            openedFromMainVas: Boolean,
        ): BCUiVasWebViewFragment =
            BCUiVasWebViewFragmentImpl.createInstance(overlayWebViewOptions, openedFromMainVas)
    }

    abstract fun setCurrentCardId(cardId: String)
}
