/*
 * Cancels a merchant token request for the confirmation's identifier, waiting on the token
 * manager's callback, and only after that call returns without throwing does it cancel the
 * repository's merchant-token payment timer.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm
import at.privatra.sdk.ui.utils.coroutines.awaitCallback

private suspend fun cancelMerchantTokenPaymentCoroutine(
    repository: CardRepositoryImpl,
    confirmation: PaymentStateMerchantTokenConfirm,
) {
    try {
        awaitCallback<Boolean>(
            callback = {
                repository.tokenManager.cancelMerchantTokenRequest(
                    confirmation.identifier,
                    it
                )
            }
        )
    } catch (e: Exception) {
        // the timer is left running when the cancel request fails
        return
    }

    // A failure while cancelling the timer is swallowed, so the function never throws to its
    // caller.
    try {
        repository.merchantTokenPaymentTimer.cancel()
    } catch (e: Exception) {
        /* no-op */
    }
}
