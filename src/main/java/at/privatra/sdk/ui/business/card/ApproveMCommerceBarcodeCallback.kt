/*
 * Relays the result of a token approval to the repository's notification channel, posting a
 * success event with the token and barcode or an error event.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.models.BCUiMCommerceError
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceSuccess

internal class ApproveMCommerceBarcodeCallback(private val repository: CardRepositoryImpl) :
    BCTokenManager.BCTokenApproveResultCallback {
    override fun onResult(barcode: String, token: String) {
        repository.notificationRepository.post(
            BCUICardViewEventOnMCommerceSuccess(
                token,
                barcode
            )
        )
    }

    override fun onError(exception: BCTokenException?) {
        // A null exception posts nothing, so listeners see neither success nor error in that case.
        exception?.let {
            repository.notificationRepository.post(
                BCUICardViewEventOnMCommerceError(
                    BCUiMCommerceError
                )
            )
        }
    }
}
