/*
 * Callback that calls dismissAll on the payment view model when invoked.
 */
package at.privatra.sdk.ui.features.payment

private class ModelRefreshCopyAction(private val model: BCUiPaymentViewModel) : () -> Unit {
    override fun invoke() {
        model.dismissAll()
    }
}
