/*
 * Callback that calls dismissAll on the payment view model when invoked.
 */
package at.privatra.sdk.ui.features.payment

private class ModelRefreshAction(private val model: BCUiPaymentViewModel) : () -> Unit {
    override fun invoke() {
        model.dismissAll()
    }
}
