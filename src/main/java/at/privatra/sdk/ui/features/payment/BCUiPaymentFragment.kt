package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUiNavigationHandler

/**
 * Fragment displaying the payment user interface.
 */
abstract class BCUiPaymentFragment : BCUiNavigationHandler() {

    /**
     * Companion object for static builder functionality.
     */
    companion object {

        /**
         * Creates a new instance of BCUiPaymentFragment.
         *
         * @return the payment fragment
         */
        fun createInstance(): BCUiPaymentFragment {
            // Returns the implementation behind the abstract type, so callers depend only on
            // BCUiPaymentFragment and its navigation-handler base.
            return BCUiPaymentFragmentImpl.createInstance()
        }
    }
}
