/*
 * Resets the VAS web view error flag to false, then loads the view model's URL into the web view
 * fragment.
 */
package at.privatra.sdk.ui.features.payment

internal class LoadVasWebViewUrlCoroutine(private val impl: BCUiPaymentFragmentImpl) {
    suspend fun load() {
        impl.viewModel.isVasWebViewError.accept(false)
        impl.vasWebViewFragment.load(impl.viewModel.getVasWebViewUrl())
    }
}
