/*
 * Maps each card header emitted by the card repository to a CardHeaderViewModel and replays the
 * latest one to observers through a BehaviorRelay, keeping the subscription alive until the view
 * model is cleared.
 */
package at.privatra.sdk.ui.features.card

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderViewModel
import io.reactivex.rxjava3.disposables.CompositeDisposable
import com.jakewharton.rxrelay3.BehaviorRelay

internal class BCUiCardViewModel(
    cardRepository: CardRepository
) : ViewModel() {

    private val _disposables = CompositeDisposable()
    private val _cardHeaderViewModel = BehaviorRelay.create<CardHeaderViewModel>()

    init {
        _disposables.add(
            cardRepository.currentCardHeader
                .map { CardHeaderViewModel(it.value) }
                .subscribe(_cardHeaderViewModel)
        )
    }

    override fun onCleared() {
        // Ends the repository subscription so the relay stops receiving headers once the owning
        // scope is gone.
        _disposables.dispose()
        super.onCleared()
    }

    fun getCardHeaderViewModel(): BehaviorRelay<CardHeaderViewModel> = _cardHeaderViewModel
}
