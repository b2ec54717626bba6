package at.privatra.sdk.ui.features.payment

private class RemoveCardCoroutine(
    private val viewModel: BCUiPaymentViewModel,
    private val cardId: String,
) {
    suspend fun remove() {
        // remove card, failures are ignored
        try {
            // The reload below runs whether or not this removal succeeded.
            viewModel.cardRepository.removeCard(cardId)
        } catch (e: Exception) {
        }
        // reload the cards
        viewModel.cardRepository.reloadCards()
    }
}
