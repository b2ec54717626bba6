package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCTokenManager.BCTokenResultCallback

class GetCardsCallback(
    private val repository: CardRepositoryImpl
) : (BCTokenResultCallback) -> Unit {

    override fun invoke(loadCardsCallback: BCTokenResultCallback) {
        // The caller's callback is passed to getCards unchanged, and the return value goes to
        // fa.m.y.
        val cards = repository.tokenManager.getCards(loadCardsCallback)
        fa.m.y(cards)
    }
}
