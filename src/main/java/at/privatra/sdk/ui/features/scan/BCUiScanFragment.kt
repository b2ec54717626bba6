/*
 * Declares the public scan-screen fragment type, whose factory returns a BCUiScanFragmentImpl
 * instance.
 */
package at.privatra.sdk.ui.features.scan

import at.privatra.sdk.ui.features.base.BCUiBaseFragment

/**
 * Fragment to scan QR codes.
 */
abstract class BCUiScanFragment : BCUiBaseFragment() {
    companion object {
        fun createInstance(): BCUiScanFragment = BCUiScanFragmentImpl.createInstance()
    }
}
