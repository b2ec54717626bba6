package at.privatra.sdk.ui.presentation.views.cardheader

import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnCardContainerIsScrolling
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnScanClicked
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnSettingsClicked
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnWarningClicked
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.inject

/**
 * A null model gives an empty title and null icon states, which the view hides.
 */
class CardHeaderViewModel(
    model: CardHeaderModel?
) : KoinComponent {

    private val disposables = CompositeDisposable()

    private val notificationRepository by inject<NotificationRepository>()

    /**
     * The title of the card.
     */
    val title = model?.cardName ?: ""

    /**
     * State of the scan button.
     */
    val scanIconState = model?.showScanButton

    /**
     * State of the warning button.
     */
    val warningIconState = model?.showWarningButton

    /**
     * State of the settings button.
     */
    val settingsIconState = model?.showSettingsButton

    /**
     * Store indicating if the title is hidden or not.
     */
    val isTitleHidden: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    /**
     * Posts the "on scan" event.
     */
    val onScanClicked: () -> Unit = {
        notificationRepository.post(BCUiCardViewEventOnScanClicked)
    }

    /**
     * Posts the "on warning" event.
     */
    val onWarningClicked: () -> Unit = {
        notificationRepository.post(BCUiCardViewEventOnWarningClicked())
    }

    /**
     * Posts the "on settings" event.
     */
    val onSettingsClicked: () -> Unit = {
        notificationRepository.post(BCUiCardViewEventOnSettingsClicked)
    }

    init {

        // The subscription starts at construction and lasts until dispose is called.
        disposables.add(
            notificationRepository.cardViewEvent.subscribeIO { event ->
                when (event) {
                    is BCUICardViewEventOnCardContainerIsScrolling -> {
                        // Only scroll events are handled; the title is hidden while scrolling. The
                        // value is emitted from the IO subscription, and the view observes it on
                        // main.
                        isTitleHidden.accept(event.isScrolling)
                    }
                }
            }
        )
    }

    fun dispose() {
        // Called by the view on detach.
        disposables.dispose()
    }
}
