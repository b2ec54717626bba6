/*
 * Runs the optional callback first, then has the repository send the payment-confirmed
 * notification.
 */
package at.privatra.sdk.ui.business.card

internal class NotifyPaymentConfirmedAction(
    val callback: (() -> Unit)?,
    private val repository: CardRepositoryImpl
) : () -> Unit {

    override fun invoke() {
        // A null callback is skipped, and the notification is still sent.
        callback?.invoke()
        repository.sendNotificationOnPaymentConfirmed()
    }
}
