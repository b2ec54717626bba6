/*
 * Public entry point for the PIN screen; its factory defaults all three flags to false and
 * delegates to the internal implementation.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.features.base.BCUiBaseFragment

abstract class BCUiPinFragment : BCUiBaseFragment() {

    companion object {
        fun createInstance(changePin: Boolean = false, preferBiometrics: Boolean = false, showInfoButton: Boolean = false): BCUiPinFragment
                = BCUiPinFragmentImpl.createInstance(changePin, preferBiometrics, showInfoButton)
    }
}
