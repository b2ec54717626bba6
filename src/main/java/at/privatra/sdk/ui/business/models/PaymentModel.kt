/*
 * Overlay content for a payment: amount, currency and merchant, plus optional error, header text
 * and confirm or cancel callbacks.
 */
package at.privatra.sdk.ui.business.models

data class PaymentModel(
        val amount: Int,
        val currency: Currency,
        val merchant: String,
        val error: String? = null,
        val headerMessage: String? = null,
        val confirmedAction: (() -> Unit)? = null,
        val cancelledAction: (() -> Unit)? = null
) : PaymentOverlayModel() {
    /**
     * The empty companion lets extension functions be declared on PaymentModel.Companion.
     */
    companion object
}
