/*
 * Maps a card repository's card ids, current index and wallet state onto relays that drive a card
 * pager UI, and posts pager events back through a notification repository. The constructor resets
 * the repository index and then subscribes all streams, keeping them in one composite that
 * onCleared disposes. Wallet state sets disableActions and showCancel, which in turn block the
 * navigation buttons and hide the tab layout. User actions read the latest index and ids
 * synchronously with blockingFirst, then post a card-changed event or cancel a payment.
 * onPageSelected can arm a flag that makes onCardIndexChanged drop exactly one repository index
 * update.
 */
package at.privatra.sdk.ui.features.card.cardcontainer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.WalletState
import at.privatra.sdk.ui.business.models.WalletStateLocked
import at.privatra.sdk.ui.business.models.WalletStateUnlocked
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnCardContainerIsScrolling
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCardChanged
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnboarding
import at.privatra.sdk.ui.utils.rx.subscribeIO
import at.privatra.sdk.ui.utils.rx.subscribeMain
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import com.jakewharton.rxrelay3.BehaviorRelay

internal class CardContainerViewModel(
    internal val cardRepository: CardRepository,
    internal val notificationRepository: NotificationRepository,
) : ViewModel() {

    private val disposables = CompositeDisposable()

    val cardIds: Observable<List<String>> = cardRepository.cardIds
    val disableActions: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    val showCancel: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    private val cardIndex: Observable<Int> = cardRepository.currentCardIndexFlow

    /**
     * Currently active card index
     */
    val currentCardIndex: BehaviorRelay<Int> = BehaviorRelay.create()

    /**
     * Indicates whether the paging is currently scrolling
     */
    val isScrolling: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    var backButtonEnabled = BehaviorRelay.create<Boolean>()
    var forwardButtonEnabled = BehaviorRelay.create<Boolean>()

    // skips the next card index update from the repository
    private val skipNextIndexUpdate = AtomicBoolean(false)

    /**
     * Determines if the tab layout is visible or not
     */
    val tabLayoutVisibility: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    init {
        cardRepository.resetCurrentCardIndex()

        disposables.add(cardIndex.subscribeIO(::onCardIndexChanged))
        disposables.add(cardRepository.walletState.subscribeIO(::onWalletStateChanged))

        // Only forwards changes of the scrolling state
        val isScrollingStream = isScrolling
            .distinctUntilChanged()
        disposables.add(isScrollingStream.subscribeIO(::onScrollingChanged))

        // no current card index while actions are disabled
        val currentCardIndexStream = Observable
            .combineLatest(disableActions, cardIndex) { isDisabled, currentCardIndex ->
                resolveIndex(isDisabled, currentCardIndex)
            }
        // combineLatest emits only once cardIndex has emitted, since disableActions already starts
        // with false; while actions are disabled the index becomes -1, which turns off both
        // navigation buttons.
        disposables.add(currentCardIndexStream.subscribeMain(::updateNavigationButtons))

        val onboardingStream = cardRepository.cardIds
            .take(1L)
        // take(1) makes the onboarding check run only for the first card id list, not on later
        // changes.
        disposables.add(onboardingStream.subscribeIO(::onCardIdsLoaded))

        // The merged stream mixes lists and booleans, so the handler ignores the emitted value and
        // recomputes from pageCount and showCancel.
        disposables.add(Observable.merge(cardIds, showCancel).subscribeIO(::updateTabLayoutVisibility))
    }

    /**
     * Checks whether to return -1 (no index) or the current card index
     */
    private fun resolveIndex(isDisabled: Boolean, currentCardIndex: Int) = when {
        isDisabled -> -1
        else -> currentCardIndex
    }

    /**
     * On wallet state update
     */
    private fun onWalletStateChanged(state: WalletState) {
        // Every state other than unlocked disables actions; cancel is offered only for a locked
        // state that is cancellable.
        disableActions.accept(state !is WalletStateUnlocked)
        showCancel.accept(state is WalletStateLocked && state.cancellable)
    }

    /**
     * Repository reported a card index change
     */
    private fun onCardIndexChanged(integer: Int) {
        // getAndSet clears the flag, so only the first update after onPageSelected(removed = true)
        // is dropped.
        if (skipNextIndexUpdate.getAndSet(false)) return
        currentCardIndex.accept(integer)
    }

    /**
     * Card ids are loaded, maybe onboarding is necessary
     */
    private fun onCardIdsLoaded(list: List<String>) {
        // Runs in viewModelScope, so the check is cancelled if the ViewModel is cleared first.
        viewModelScope.launch {
            if (cardRepository.shouldAutoStartOnboarding()) {
                notificationRepository.post(BCUiCardViewEventOnOnboarding())
            }
        }
    }

    /**
     * Update previous/next navigation button state
     */
    private fun updateNavigationButtons(integer: Int) {
        // With 3 pages: index 0 gives back false and forward true, index 2 gives back true and
        // forward false, and -1 gives false for both.
        backButtonEnabled.accept(integer != -1 && integer > 0)
        forwardButtonEnabled.accept(integer != -1
                && integer < pageCount - 1
        )
    }

    /**
     * Cancel button was clicked
     */
    fun onCancelClicked() {
        // Blocks the caller until cardIndex yields a value; an index outside the card list, such
        // as -1, cancels nothing.
        val index = cardIndex.blockingFirst()
        if (index !in 0 until pageCount) return
        cardRepository.cancelPayment(cardIds.blockingFirst()[index])
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

    /**
     * Paging view selected a page
     */
    fun onPageSelected(i: Int, removed: Boolean = false) {
        if (i !in 0 until pageCount) return
        // removed = true makes onCardIndexChanged ignore the repository's next index emission.
        skipNextIndexUpdate.set(removed)
        notificationRepository.post(
            BCUiCardViewEventOnCardChanged(
                cardIds.blockingFirst()[i]
            )
        )
    }

    /**
     * Recomputed on every read by blocking on cardIds, so each use reflects the latest id list.
     */
    private val pageCount: Int
        get() = cardIds.blockingFirst().size

    /**
     * Scrolling state changed
     */
    private fun onScrollingChanged(b: Boolean) {
        notificationRepository.post(BCUICardViewEventOnCardContainerIsScrolling(b))
    }

    /**
     * Tab layout visibility updated
     */
    private fun updateTabLayoutVisibility(o: Any?) {
        // Tabs show only with two or more cards and no cancel button; a missing showCancel value
        // counts as not showing.
        tabLayoutVisibility.accept(pageCount > 1 && showCancel.value != true)
    }

    /**
     * Previous card button clicked
     */
    fun onBackButtonClicked() {
        // Clamped at 0, so pressing back on the first card selects it again.
        onPageSelected(i = max(cardIndex.blockingFirst() - 1, 0))
    }

    /**
     * Forward card button clicked
     */
    fun onForwardButtonClicked() {
        // Clamped to the last page; with 3 pages at index 2 it stays at 2.
        onPageSelected(i = min(cardIndex.blockingFirst() + 1, pageCount - 1))
    }

    companion object
}
