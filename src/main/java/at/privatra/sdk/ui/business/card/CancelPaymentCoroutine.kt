/*
 * Cancels the confirmed payment with the given reason through the token manager, waiting on its
 * callback; any exception is swallowed, so callers get no signal that it failed.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.utils.coroutines.awaitCallback

private suspend fun cancelPaymentCoroutine(
    repository: CardRepositoryImpl,
    confirmation: PaymentStateConfirm,
    cancelReason: String
) {
    try {
        awaitCallback<Boolean> {
            repository.tokenManager.cancelPayment(
                confirmation.identifier,
                cancelReason,
                it
            )
        }
    } catch (e: Exception) {
        /* no-op */
    }
}
