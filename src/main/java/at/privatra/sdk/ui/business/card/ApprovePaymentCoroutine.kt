/*
 * Approves a payment from a suspend function by waiting on the token manager's callback; if the
 * approval throws, it posts an m-commerce error event to the notification repository, but only
 * when commerce data was given.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.models.BCUiMCommerceError
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.utils.coroutines.awaitCallback

private suspend fun approvePaymentCoroutine(
    commerceData: MCommerceData?,
    repository: CardRepositoryImpl,
    paymentId: Long?,
    approvalCode: String
) {
    try {
        awaitCallback<Boolean> {
            // A null paymentId makes the !! throw inside the try, so it is handled the same way as
            // a failed approval.
            repository.tokenManager.approvePayment(paymentId!!, approvalCode, 0, it)
        }
    } catch (e: Exception) {
        // an m-commerce error is only reported when commerce data is present
        if (commerceData != null) {
            repository.notificationRepository.post(
                BCUICardViewEventOnMCommerceError(BCUiMCommerceError)
            )
        }
    }
}
