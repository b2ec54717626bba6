package at.privatra.sdk.ui.features.card

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderViewModel
import o9.a
import q7.b

internal class BCUiCardViewModel(
    cardRepository: CardRepository
) : ViewModel() {

    /**
     * The card header subscription lasts as long as this view model and is released in onCleared.
     */
    private val _disposables = a()
    /**
     * Card header view models are exposed through this field only via getCardHeaderViewModel.
     */
    private val _cardHeaderViewModel = b.Q<CardHeaderViewModel>()

    init {
        _disposables.c(
            cardRepository.currentCardHeader
                .w { CardHeaderViewModel(it.value) }
                .B(_cardHeaderViewModel)
        )
    }

    override fun onCleared() {
        _disposables.dispose()
        super.onCleared()
    }

    fun getCardHeaderViewModel(): b<CardHeaderViewModel> = _cardHeaderViewModel
}
