/*
 * Emits one Boolean per load state, read from the repository and not from the state: false if a
 * default card is available or there is not exactly one card model.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.card.CardRepositoryImpl.CardsLoadState
import kotlinx.coroutines.flow.FlowCollector

internal class ShouldAutoStartOnboardingMapCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: CardRepositoryImpl
) : FlowCollector<CardsLoadState> {

    override suspend fun emit(value: CardsLoadState) {
        val emitValue = if (repository.isDefaultCardAvailable()) {
            false
        } else {
            val cards = repository.cardModels.value
            if (cards?.size == 1) {
                // a missing card state counts as -1 and also allows onboarding
                val cardState = repository.cardModels.value
                    ?.values
                    ?.firstOrNull()
                    ?.card
                    ?.state
                    ?.ordinal ?: -1
                // Example: a single model whose card state has ordinal 1 emits true; ordinal 0 or
                // 2 emits false.
                cardState == -1 || cardState == 1
            } else {
                false
            }
        }
        downstream.emit(emitValue)
    }
}
