package at.privatra.sdk.ui.business.card

class NotifyPaymentConfirmedAction(
    val callback: (() -> Unit)?,
    private val repository: CardRepositoryImpl
) : () -> Unit {

    override fun invoke() {
        // The callback runs first. If it throws, the notification is never sent.
        callback?.invoke()
        repository.sendNotificationOnPaymentConfirmed()
    }
}
