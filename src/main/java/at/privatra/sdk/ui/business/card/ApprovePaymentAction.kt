/*
 * Approves a payment by id, then sends the payment-confirmed notification.
 */
package at.privatra.sdk.ui.business.card

internal class ApprovePaymentAction(private val repository: CardRepositoryImpl, private val paymentId: String) :
    () -> Unit {

    override fun invoke() {
        repository.approvePayment(paymentId)
        repository.sendNotificationOnPaymentConfirmed()
    }
}
