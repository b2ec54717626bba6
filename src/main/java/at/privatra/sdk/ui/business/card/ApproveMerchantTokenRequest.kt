package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCTokenManager

internal class ApproveMerchantTokenRequest(
    private val repository: CardRepositoryImpl,
    private val paymentId: Long?
) :
    (BCTokenManager.BCTokenResultCallback<Boolean>) -> Unit {

    override fun invoke(callback: BCTokenManager.BCTokenResultCallback<Boolean>) {
        // A null paymentId throws here, as the token manager takes a plain long.
        repository.tokenManager.approveMerchantTokenRequest(paymentId!!, callback)
    }
}
