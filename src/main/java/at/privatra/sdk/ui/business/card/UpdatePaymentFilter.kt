/*
 * Wraps an upstream load-state flow so that each collection receives every state except
 * NOT_STARTED, through UpdatePaymentFilterCollector.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.card.CardRepositoryImpl.CardsLoadState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UpdatePaymentFilter(private val upstream: Flow<CardsLoadState>) : Flow<CardsLoadState> {
    override suspend fun collect(collector: FlowCollector<CardsLoadState>) {
        upstream.collect(UpdatePaymentFilterCollector(collector))
    }
}
