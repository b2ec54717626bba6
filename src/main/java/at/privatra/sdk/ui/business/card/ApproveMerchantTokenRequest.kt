package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCTokenManager

class ApproveMerchantTokenRequest(
    private val repository: CardRepositoryImpl,
    private val paymentId: Long?
) :
    (BCTokenManager.BCTokenResultCallback) -> Unit {

    override fun invoke(callback: BCTokenManager.BCTokenResultCallback) {
        // paymentId may be null and is passed on without a check.
        repository.tokenManager.approveMerchantTokenRequest(paymentId, callback)
    }
}
