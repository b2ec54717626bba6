/*
 * Turns a repository stream of card cell models into UI state for one card cell. initialize stores
 * the card id and subscribes to the repository. Each emitted model runs through applyCardModel,
 * which pushes a visibility flag for every sub-view and then the view model for whichever sub-view
 * the card state selects. The public BehaviorRelays are the output: they keep their latest value,
 * so a view that subscribes later still gets the current state. Button callbacks inside the built
 * view models post events to the notification repository, and onCleared disposes the repository
 * subscription.
 */
package at.privatra.sdk.ui.features.card.cardcell

import android.app.Application

import androidx.lifecycle.ViewModel

import at.privatra.sdk.token.BCOverlay
import at.privatra.sdk.token.BCOverlayAction
import at.privatra.sdk.token.BCOverlayButton
import at.privatra.sdk.token.BCOverlayTarget
import at.privatra.sdk.token.BCOverlayType
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.CardCellModel
import at.privatra.sdk.ui.business.models.CardState
import at.privatra.sdk.ui.business.models.CardStateActiveBarcode
import at.privatra.sdk.ui.business.models.CardStateBarcodeExpired
import at.privatra.sdk.ui.business.models.CardStateDefault
import at.privatra.sdk.ui.business.models.CardStateError
import at.privatra.sdk.ui.business.models.CardStateOnboarding
import at.privatra.sdk.ui.business.models.CardStateOverlay
import at.privatra.sdk.ui.business.models.CardStatePayment
import at.privatra.sdk.ui.business.models.CardStateSuspended
import at.privatra.sdk.ui.business.models.CardStateWaiting
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnOnboardingStarted
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCancelOnboarding
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnDeleteAccount
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnboarding
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnReloadBarcode
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnWarningClicked
import at.privatra.sdk.ui.features.card.cardinfo.CardInfoViewModel
import at.privatra.sdk.ui.features.card.cardoverlay.CardOverlayViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.PaymentOverlayViewModel
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeViewModel
import at.privatra.sdk.ui.utils.rx.subscribeIO

import io.reactivex.rxjava3.disposables.CompositeDisposable

import com.jakewharton.rxrelay3.BehaviorRelay

/**
 * Works per card: the relays carry nothing card-specific until initialize is called, and every
 * later update comes from the repository stream, not from the view.
 */
internal class CardCellViewModel(
    private val context: Application,
    private val cardRepository: CardRepository,
    private val notificationRepository: NotificationRepository
) : ViewModel() {
    /**
     * Read inside the onboarding-cancel and suspended-delete callbacks when they are clicked, not
     * when the overlay is built. While it is null, those callbacks post nothing.
     */
    private var currentCardId: String? = null
    /**
     * Collects every subscription made by initialize. A second initialize call adds another
     * subscription rather than replacing the first, and all of them are released together in
     * onCleared.
     */
    private val disposables = CompositeDisposable()
    /**
     * Created without a default, so observers receive no barcode model until the first
     * active-barcode state arrives. The same holds for the other three model relays.
     */
    val barcodeViewModel: BehaviorRelay<BarcodeViewModel> = BehaviorRelay.create()
    /**
     * Every visibility relay starts at false, so all sub-views, including the waiting indicator,
     * are hidden before the first model is applied.
     */
    val barcodeViewVisibility: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    val cardInfoViewModel: BehaviorRelay<CardInfoViewModel> = BehaviorRelay.create()
    val cardInfoViewVisibility: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    val cardOverlayViewModel: BehaviorRelay<CardOverlayViewModel> = BehaviorRelay.create()
    val cardOverlayViewVisibility: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    val paymentOverlayViewModel: BehaviorRelay<PaymentOverlayViewModel> = BehaviorRelay.create()
    val paymentOverlayViewVisibility: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    /**
     * Has no model relay of its own; applyCardModel sets it from a waiting state or from a loading
     * default state.
     */
    val waitingViewVisibility: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    /**
     * Call once the card id is known. The repository's stream for that id drives all further
     * updates, and each emission is applied in full through applyCardModel.
     */
    fun initialize(cardId: String) {
        this.currentCardId = cardId
        disposables.add(this.cardRepository.getCardModel(cardId).subscribeIO { uiModel ->
            this.applyCardModel(this, uiModel)
        })
    }

    // Updates the visibility of each sub view and emits the view model matching the card's state.
    private fun applyCardModel(viewModel: CardCellViewModel, model: CardCellModel) {
        // All five visibility flags are emitted before the matching view model. So when a
        // sub-view's flag turns true, its model relay still holds the model from that sub-view's
        // previous state until the when below emits.
        val state: CardState = model.state
        viewModel.barcodeViewVisibility.accept(state is CardStateActiveBarcode)

        // Default and BarcodeExpired share the card info view; the when below gives each of them
        // its own texts and button callback.
        val isCardInfoVisible =
            state is CardStateDefault || state is CardStateBarcodeExpired
        viewModel.cardInfoViewVisibility.accept(isCardInfoVisible)

        // Four states share the card overlay view. Onboarding, error and suspended build their
        // overlay below from string resources. CardStateOverlay passes through the overlay it
        // carries and posts a warning-clicked event with true when dismissed.
        viewModel.cardOverlayViewVisibility.accept(
            state is CardStateOverlay || state is CardStateOnboarding ||
                    state is CardStateSuspended || state is CardStateError
        )

        viewModel.paymentOverlayViewVisibility.accept(state is CardStatePayment)
        // Waiting shows on its own for CardStateWaiting, or together with card info for a loading
        // default state. Example: Default with isLoading true gives cardInfo true and waiting
        // true. BarcodeExpired gives cardInfo true, but the safe cast yields null, so waiting is
        // false.
        viewModel.waitingViewVisibility.accept(
            state is CardStateWaiting ||
                    (isCardInfoVisible && (state as? CardStateDefault)?.isLoading == true)
        )

        // Each matched branch emits into one model relay. States without a branch, such as
        // CardStateWaiting, fall to else and emit nothing, leaving every model relay at its last
        // value. BarcodeExpired is matched by equality, not by a type check. The onboarding
        // overlay's continue button carries the state's continue URL for the internal browser, and
        // its cancel button posts a cancel-onboarding event. The suspended overlay opens the
        // details URL, and its delete button posts a delete-account event; both of these use
        // currentCardId. The error overlay's single button posts a barcode reload.
        when (val modelState = model.state) {
            is CardStateActiveBarcode -> viewModel.barcodeViewModel.accept(
                BarcodeViewModel(
                    longCode = modelState.longCode,
                    shortCode = modelState.shortCode,
                    barcodeColor = modelState.barcodeColor,
                    showPrivatraLogo = modelState.showPrivatraLogo
                )
            )

            is CardStateDefault -> {
                // noMoreCards picks between the first-card and additional-card message and button
                // texts; both variants share the same click action below.
                viewModel.cardInfoViewModel.accept(
                    CardInfoViewModel(
                        message =
                            this.context.getCustomString(
                                if (modelState.noMoreCards) R.string.bcui_cardcell_default_firstcard_message else R.string.bcui_cardcell_default_additionalcard_message
                            ),
                        buttonTitle =
                            this.context.getCustomString(
                                if (modelState.noMoreCards) R.string.bcui_cardcell_default_firstcard_button else R.string.bcui_cardcell_default_additionalcard_button
                            )
                    ) {
                        // On each click the onboarding event is posted first, followed by the
                        // tracking event on the next line.
                        viewModel.notificationRepository.post(
                            BCUiCardViewEventOnOnboarding()
                        )
                        viewModel.notificationRepository.post(BCUiTrackingEventOnOnboardingStarted)
                    }
                )
            }

            CardStateBarcodeExpired -> viewModel.cardInfoViewModel.accept(
                CardInfoViewModel(
                    message =
                        this.context.getCustomString(
                            R.string.bcui_cardcell_bluecodeexpired_message
                        ),
                    buttonTitle =
                        this.context.getCustomString(
                            R.string.bcui_cardcell_bluecodeexpired_button
                        )
                ) {
                    // The expired-barcode button and the error overlay's button both post this
                    // same reload event.
                    viewModel.notificationRepository.post(BCUiCardViewEventOnReloadBarcode)
                }
            )

            is CardStateOnboarding -> viewModel.cardOverlayViewModel.accept(
                CardOverlayViewModel(
                    overlay =
                        BCOverlay(
                            title = this.context.getString(R.string.bcui_cardcell_onboarding_title),
                            message =
                                this.context.getCustomString(
                                    R.string.bcui_cardcell_onboarding_message
                                ),
                            type = BCOverlayType.WARNING,
                            positiveButton =
                                BCOverlayButton(
                                    text = this.context.getString(R.string.bcui_button_continue),
                                    action = BCOverlayAction.ONBOARD,
                                    value = modelState.continueOnboardingUrl,
                                    target = BCOverlayTarget.INTERNAL_BROWSER
                                ),
                            negativeButton =
                                BCOverlayButton(
                                    text = this.context.getString(R.string.bcui_button_cancel),
                                    action = BCOverlayAction.CUSTOM
                                )
                        ),
                    customAction = {
                        this.currentCardId?.let { cardId ->
                            viewModel.notificationRepository.post(
                                BCUiCardViewEventOnCancelOnboarding(cardId)
                            )
                        }
                    }
                )
            )

            is CardStateOverlay -> viewModel.cardOverlayViewModel.accept(
                CardOverlayViewModel(
                    overlay = modelState.cardOverlayViewModel.overlay,
                    dismissAction = {
                        viewModel.notificationRepository.post(
                            BCUiCardViewEventOnWarningClicked(true)
                        )
                    }
                )
            )

            is CardStatePayment -> viewModel.paymentOverlayViewModel.accept(modelState.paymentViewModel)
            is CardStateError -> viewModel.cardOverlayViewModel.accept(
                CardOverlayViewModel(
                    overlay =
                        BCOverlay(
                            title =
                                this.context.getCustomString(
                                    R.string.bcui_cardcell_noBarcodes_title
                                ),
                            message =
                                this.context.getCustomString(
                                    R.string.bcui_cardcell_noBarcodes_message
                                ),
                            type = BCOverlayType.BLOCKER,
                            negativeButton =
                                BCOverlayButton(
                                    text =
                                        this.context.getCustomString(
                                            R.string.bcui_cardcell_noBarcodes_button
                                        ),
                                    action = BCOverlayAction.CUSTOM
                                )
                        ),
                    customAction = {
                        viewModel.notificationRepository.post(
                            BCUiCardViewEventOnReloadBarcode
                        )
                    }
                )
            )

            is CardStateSuspended -> viewModel.cardOverlayViewModel.accept(
                CardOverlayViewModel(
                    overlay =
                        BCOverlay(
                            title =
                                this.context.getString(
                                    R.string.bcui_cardcell_suspended_title
                                ),
                            message =
                                this.context.getString(
                                    R.string.bcui_cardcell_suspended_message
                                ),
                            type = BCOverlayType.WARNING,
                            positiveButton =
                                BCOverlayButton(
                                    text =
                                        this.context.getString(
                                            R.string.bcui_cardcell_suspended_button_details
                                        ),
                                    action = BCOverlayAction.OPEN_URL,
                                    value = modelState.detailsUrl,
                                    target = BCOverlayTarget.INTERNAL_BROWSER
                                ),
                            negativeButton =
                                BCOverlayButton(
                                    text =
                                        this.context.getString(
                                            R.string.bcui_cardcell_suspended_button_delete
                                        ),
                                    action = BCOverlayAction.CUSTOM
                                )
                        ),
                    customAction = {
                        this.currentCardId?.let { cardId ->
                            viewModel.notificationRepository.post(
                                BCUiCardViewEventOnDeleteAccount(cardId)
                            )
                        }
                    }
                )
            )

            else -> {}
        }
    }

    /**
     * Disposing stops the repository stream from calling applyCardModel after the ViewModel is
     * cleared; the relays keep their last values.
     */
    override fun onCleared() {
        this.disposables.dispose()
        super.onCleared()
    }
}
