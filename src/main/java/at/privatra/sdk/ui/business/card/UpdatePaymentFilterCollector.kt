/*
 * Passes every load state downstream except NOT_STARTED, which is dropped without emitting.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.card.CardRepositoryImpl.CardsLoadState
import kotlinx.coroutines.flow.FlowCollector

internal class UpdatePaymentFilterCollector(private val downstream: FlowCollector<CardsLoadState>) : FlowCollector<CardsLoadState> {
    override suspend fun emit(value: CardsLoadState) {
        // All other states, failures included, are forwarded unchanged.
        if (value != CardsLoadState.NOT_STARTED) {
            downstream.emit(value)
        }
    }
}
