/*
 * Turns tutorial button presses into navigation signals and notification events. Page fragments
 * push the pressed button into buttonPressed, and the subscription made at construction dispatches
 * on its action. CONTINUE and RESTART re-emit on nextPage or restart for whoever observes them.
 * The two browser actions post an event carrying the button's url. SKIP and ONBOARDING end the
 * tutorial through skip. The pages and pagination colors are not set in this class. The
 * subscription is kept in disposables and dropped in onCleared.
 */
package at.privatra.sdk.ui.features.tutorial

import androidx.annotation.ColorInt
import androidx.lifecycle.ViewModel
import at.privatra.sdk.token.BCTutorialButtonAction
import at.privatra.sdk.token.BCTutorialPage
import at.privatra.sdk.token.BCTutorialPageButton
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.disposables.CompositeDisposable

internal class BCUiTutorialViewModel(
    private val notificationRepository: NotificationRepository,
    private val cardRepository: CardRepository
) : ViewModel() {
    @ColorInt
    var paginationPrimaryColor: Int? = null

    @ColorInt
    var paginationSecondaryColor: Int? = null

    /**
     * Must be assigned before it is first read, otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pages: List<BCTutorialPage>

    /**
     * PublishRelay has no replay, so a subscriber that attaches after an emission never sees it;
     * this holds for all three relays.
     */
    val buttonPressed: PublishRelay<BCTutorialPageButton> = PublishRelay.create<BCTutorialPageButton>()
    val nextPage: PublishRelay<Unit> = PublishRelay.create<Unit>()
    val restart: PublishRelay<Unit> = PublishRelay.create<Unit>()
    private val disposables = CompositeDisposable()

    init {
        // setup action handling
        buttonPressed.subscribe { pressedButton ->
            when (pressedButton.action) {
                BCTutorialButtonAction.SKIP -> {
                    // SKIP is the only path that also reloads cards: it posts the skip event and
                    // then calls cardRepository.reloadCards().
                    skip(cardsChanged = true)
                }
                BCTutorialButtonAction.CONTINUE -> {
                    nextPage.accept(Unit)
                }
                BCTutorialButtonAction.RESTART -> {
                    restart.accept(Unit)
                }
                BCTutorialButtonAction.EXTERNAL_BROWSER -> {
                    // A browser button whose url is null is ignored, with no event posted.
                    pressedButton.url?.let {
                        notificationRepository.post(BCUiTutorialEventOnExternalBrowser(it))
                    }
                }
                BCTutorialButtonAction.INTERNAL_BROWSER -> {
                    pressedButton.url?.let {
                        val event = BCUiTutorialEventOnInternalBrowser(pressedButton.title, it)
                        notificationRepository.post(event)
                    }
                }
                BCTutorialButtonAction.ONBOARDING -> {
                    // The onboarding event is posted before the skip event, and cards are not
                    // reloaded because skip() uses its default of false.
                    notificationRepository.post(BCUiTutorialEventOnOnboarding)
                    skip()
                }
                else -> { }
            }
        }.let { disposables.add(it) }
    }

    override fun onCleared() {
        // Disposing stops the buttonPressed subscription, so presses after clearing post no
        // events.
        disposables.dispose()
        super.onCleared()
    }

    /**
     * Always posts the skip event, and reloads cards only when cardsChanged is true. For SKIP that
     * means the event followed by a reload; for ONBOARDING it means the event alone.
     */
    fun skip(cardsChanged: Boolean = false) {
        notificationRepository.post(BCUiTutorialEventOnSkip)
        // reload cards if requested
        if (cardsChanged) {
            cardRepository.reloadCards()
        }
    }
}
