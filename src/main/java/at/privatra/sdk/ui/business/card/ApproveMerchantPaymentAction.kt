/*
 * Approves a merchant token payment by id, then sends the payment-confirmed notification, in that
 * order.
 */
package at.privatra.sdk.ui.business.card

internal class ApproveMerchantPaymentAction(
    private val repository: CardRepositoryImpl,
    private val paymentId: String
) : () -> Unit {

    override fun invoke() {
        repository.approveMerchantTokenPayment(paymentId)
        repository.sendNotificationOnPaymentConfirmed()
    }
}
