/*
 * Declares the abstract legal screen fragment, whose factory returns the internal implementation.
 */
package at.privatra.sdk.ui.features.legal

import at.privatra.sdk.ui.features.base.BCUiBaseFragment

abstract class BCUiLegalFragment : BCUiBaseFragment() {
  companion object {
    fun createInstance(): BCUiLegalFragment = BCUiLegalFragmentImpl.createInstance()
  }
}
