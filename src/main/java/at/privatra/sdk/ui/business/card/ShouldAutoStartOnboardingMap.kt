/*
 * Turns each load state from the upstream flow into a Boolean saying whether onboarding should
 * start, as computed by ShouldAutoStartOnboardingMapCollector from repository state.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.card.CardRepositoryImpl.CardsLoadState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ShouldAutoStartOnboardingMap(
    private val upstream: Flow<CardsLoadState>,
    private val repository: CardRepositoryImpl
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ShouldAutoStartOnboardingMapCollector(collector, repository))
    }
}
