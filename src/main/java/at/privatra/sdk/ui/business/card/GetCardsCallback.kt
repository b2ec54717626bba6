package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCTokenManager.BCTokenResultCallback

internal class GetCardsCallback(
    private val repository: CardRepositoryImpl
) : (BCTokenResultCallback<List<BCCard>>) -> Unit {

    override fun invoke(loadCardsCallback: BCTokenResultCallback<List<BCCard>>) {
        // The caller's callback is passed to getCards unchanged, and the cached list it returns
        // is not used.
        repository.tokenManager.getCards(loadCardsCallback)
    }
}
