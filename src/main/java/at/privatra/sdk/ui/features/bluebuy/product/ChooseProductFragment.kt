/*
 * Abstract product-chooser fragment type whose factory delegates to the implementation, which
 * stores the given vending machine in its arguments.
 */
package at.privatra.sdk.ui.features.bluebuy.product

import at.privatra.sdk.ui.business.bluebuy.VendingMachine
import at.privatra.sdk.ui.features.base.BCUiBaseFragment

internal abstract class ChooseProductFragment : BCUiBaseFragment() {
    companion object {
        fun createInstance(machine: VendingMachine): ChooseProductFragment {
            return ChooseProductFragmentImpl.createInstance(machine)
        }
    }
}
