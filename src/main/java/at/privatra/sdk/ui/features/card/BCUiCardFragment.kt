/*
 * Public entry point for the card screen; createInstance returns the internal implementation as
 * this abstract type.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.features.base.BCUiBaseFragment

public abstract class BCUiCardFragment : BCUiBaseFragment() {
    companion object {
        fun createInstance(): BCUiCardFragment = BCUiCardFragmentImpl.createInstance()
    }
}
