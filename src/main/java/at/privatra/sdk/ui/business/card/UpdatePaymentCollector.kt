/*
 * On each load state, merges the given payment state into the card model stored under the payment
 * id, then republishes the card models.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.card.CardRepositoryImpl.CardsLoadState
import at.privatra.sdk.ui.business.models.PaymentState
import kotlinx.coroutines.flow.FlowCollector

internal class UpdatePaymentCollector(
    private val repository: CardRepositoryImpl,
    private val paymentId: String,
    private val state: PaymentState
) : FlowCollector<CardsLoadState> {
    override suspend fun emit(value: CardsLoadState) {
        synchronized(repository.cardModels) {
            // An absent id leaves the map unchanged, yet the models are still published below.
            repository.cardModels.value?.get(paymentId)?.let {
                repository.cardModels.value?.put(paymentId, it.mergeWithPayment(repository.context, state, RefreshPaymentAction(repository)))
            }
        }
        repository.publishCardModels()
    }
}
