/*
 * Forwards only the ONLINE_CARDS and ONLINE_CARDS_FAILED load states downstream and drops every
 * other state.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.card.CardRepositoryImpl.CardsLoadState
import kotlinx.coroutines.flow.FlowCollector

internal class ShouldAutoStartOnboardingFilterCollector(private val downstream: FlowCollector<CardsLoadState>) :
    FlowCollector<CardsLoadState> {

    override suspend fun emit(value: CardsLoadState) {
        // Any other state returns at once without emitting, so downstream sees nothing for it.
        when (value) {
            CardsLoadState.ONLINE_CARDS, CardsLoadState.ONLINE_CARDS_FAILED -> {
                downstream.emit(value)
            }
            else -> Unit
        }
    }
}
