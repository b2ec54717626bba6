/*
 * Suspends until the merchant token approval reports back, then cancels the repository's merchant
 * token payment timer.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.utils.coroutines.awaitCallback

internal class ApproveMerchantTokenJob(
    private val repository: CardRepositoryImpl,
    private val paymentId: Long?
) {

    suspend fun run() {
        try {
            awaitCallback(ApproveMerchantTokenRequest(repository, paymentId))
        } catch (e: Exception) {
            // If the approval fails, it returns early and the timer is not cancelled.
            return
        }

        try {
            repository.merchantTokenPaymentTimer.cancel()
        } catch (e: Exception) {
            // no-op
        }
    }
}
