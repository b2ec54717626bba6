/*
 * Keeps the wallet's cards as a map of card models in Rx relays, and derives from it the card id
 * list, the payable accounts, the current card, its header and the wallet lock state. PIN events
 * and reload requests are debounced into one sync, which shows the token manager's offline cards
 * first, then the online ones, and then fetches missing barcodes one card at a time. Payment
 * callbacks from the token manager and bluebuy events go through updatePayment. It selects the
 * card, locks the wallet and posts confirmation events at once, then applies the payment state
 * from a coroutine that waits on the sync state. A ten-second poll refreshes barcode expiry and
 * locks the wallet when a barcode has expired, while barcode merges and map replacements
 * synchronize on the cardModels relay object.
 */
package at.privatra.sdk.ui.business.card

import android.content.Context
import android.os.CountDownTimer

import at.privatra.sdk.token.BCBarcode
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCCardMenu
import at.privatra.sdk.token.BCCardMenuSection
import at.privatra.sdk.token.BCCardState
import at.privatra.sdk.token.BCLog
import at.privatra.sdk.token.BCMerchantTokenMessage
import at.privatra.sdk.token.BCMerchantTokenState
import at.privatra.sdk.token.BCNotificationType
import at.privatra.sdk.token.BCOverlayType
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.BCTokenQRCodeResponse
import at.privatra.sdk.token.BCTransactionType
import at.privatra.sdk.token.BCUiSdkConfig
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiGenericError
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.BarcodeStateError
import at.privatra.sdk.ui.business.models.BarcodeStateExpired
import at.privatra.sdk.ui.business.models.BarcodeStateLoaded
import at.privatra.sdk.ui.business.models.BarcodeStateLoading
import at.privatra.sdk.ui.business.models.BarcodeStateNotLoaded
import at.privatra.sdk.ui.business.models.CardCellModel
import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.ui.business.models.CardHeaderModel.IconState
import at.privatra.sdk.ui.business.models.CardHeaderModel.IconState.DISABLED
import at.privatra.sdk.ui.business.models.CardHeaderModel.IconState.ENABLED
import at.privatra.sdk.ui.business.models.CardHeaderModel.IconState.HIDDEN
import at.privatra.sdk.ui.business.models.CardModel
import at.privatra.sdk.ui.business.models.Currency
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.business.models.PaymentMessageModel
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.models.PaymentState
import at.privatra.sdk.ui.business.models.PaymentStateCancelled
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.business.models.PaymentStateError
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenCancelled
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenRevoked
import at.privatra.sdk.ui.business.models.PaymentStateMessage
import at.privatra.sdk.ui.business.models.PaymentStateSuccess
import at.privatra.sdk.ui.business.models.PaymentStateTokenBurned
import at.privatra.sdk.ui.business.models.WalletState
import at.privatra.sdk.ui.business.models.WalletStateLocked
import at.privatra.sdk.ui.business.models.WalletStateUnlocked
import at.privatra.sdk.ui.business.models.toPayableAccount
import at.privatra.sdk.ui.business.models.toPaymentModel
import at.privatra.sdk.ui.business.models.withError
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnConfirmPayment
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnLastCardDeleted
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnMerchantTokenStateUpdated
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnOnboardingCompleted
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnPaymentFailed
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnPaymentSuccessful
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEvent
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnError
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnRequestPayment
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnSuccess
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceCancelled
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceSuccess
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnOverlayMiniAppResult
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnTokenBurned
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnUserConfirmationFinished
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnUserConfirmationRequired
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnVASMiniAppResult
import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnBarcodeSyncCompleted
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCardChanged
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnlineBarcodeSyncCompleted
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnWarningClicked
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.presentation.extensions.formatAmount
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationService
import at.privatra.sdk.ui.utils.coroutines.awaitCallback
import at.privatra.sdk.ui.utils.rx.Nullable
import at.privatra.sdk.ui.utils.rx.subscribeIO
import at.privatra.sdk.ui.utils.rx.subscribeMain

import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.LinkedList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Implements CardRepository on top of BCTokenManager. The notification repository carries both the
 * view events this class listens to and the tracking and card events it posts. Settings supply
 * mCommerce data, mini app data and config, the provider repository supplies custom menu items and
 * onboarding parameters, and the device service plays sounds and vibrates.
 */
internal class CardRepositoryImpl(
    internal val context: Context,
    internal val tokenManager: BCTokenManager,
    internal val notificationRepository: NotificationRepository,
    private val settingsRepository: SettingsRepository,
    private val notificationService: NotificationService,
    private val providerRepository: ProviderRepository,
    private val deviceService: DeviceService,
) : CardRepository {

    /**
     * True while a sync is running. getCardModel passes it to the cell models only when no default
     * card is available. On the first sync after a reset a successful online pass does not clear
     * it, so it stays true until a later sync or a failure clears it.
     */
    private val cardsLoading = BehaviorRelay.createDefault(false)

    /**
     * Card models keyed by card id, or by DEFAULT_CARD_ID for the default entry. updateCards
     * builds each map from a list with toMap, which keeps list order, so cardIds and the stored
     * card index follow the order of the card list. The relay object itself is the lock for
     * replacing the map and for barcode merges. Other updates change the models in place and reach
     * subscribers through publishCardModels.
     */
    internal val cardModels =
        BehaviorRelay.createDefault<MutableMap<String, CardModel>>(mutableMapOf())

    /**
     * Emits the ids in map order each time the map is published. selectCard and syncCards read its
     * latest value with blockingFirst, which returns at once because cardModels has a default
     * value.
     */
    override val cardIds: Observable<List<String>> =
        cardModels
            .map { models ->
                models.values.map { it.card?.id ?: DEFAULT_CARD_ID }
            }

    /**
     * Has no initial value, so the header pipeline that combines it emits nothing until selectCard
     * runs for the first time.
     */
    private val currentCardIdRelay =
        BehaviorRelay.create<String>()

    /**
     * Starts from the index the token manager has stored. selectCard pushes the position of each
     * selected id in cardIds, or -1 when that id is not in the list.
     */
    override val currentCardIndexFlow =
        BehaviorRelay.createDefault(tokenManager.lastCardIndex)

    /**
     * Only cards whose model reports canPay become accounts; the default entry has no card and is
     * dropped by mapNotNull. Empty lists are filtered out, so subscribers keep the last non-empty
     * list when every account disappears.
     */
    override val payableAccountsFlow: Observable<List<BCUiPayableAccount>> =
        cardModels
            .map {
                it.values
                    .filter(CardModel::canPay)
                    .mapNotNull(CardModel::card)
                    .map(BCCard::toPayableAccount)
            }.filter(List<BCUiPayableAccount>::isNotEmpty)

    /**
     * Locked by updatePayment, by approveMerchantTokenPayment and by an expired barcode, and
     * unlocked again by PIN verification. The header combines it to disable its scan and settings
     * buttons.
     */
    override val walletState =
        BehaviorRelay.createDefault<WalletState>(WalletStateUnlocked)

    /**
     * Holds the current card's header, or an empty Nullable when the header is switched off or the
     * current id has no model.
     */
    override val currentCardHeader =
        BehaviorRelay.createDefault(Nullable<CardHeaderModel>(null))

    /**
     * Reload requests from reloadCards. Unlike syncRequests, they do not reset firstSync.
     */
    private val forceReloadCards =
        PublishRelay.create<Unit>()

    /**
     * Sync requests from PIN events; each one also marks the next sync as a first sync again.
     */
    private val syncRequests =
        PublishRelay.create<Unit>()

    /**
     * Progress of the running sync. updatePayment waits on it before applying a payment state,
     * shouldAutoStartOnboarding waits for an online result, and a PIN verification resets it to
     * NOT_STARTED.
     */
    private var syncState =
        MutableStateFlow(CardsLoadState.NOT_STARTED)

    /**
     * True until the first online pass after a reset has succeeded; syncCards reads and clears it
     * with getAndSet.
     */
    private val firstSync = AtomicBoolean(true)

    /**
     * Card whose merchant-token request is waiting for an answer. The timer reports its error on
     * this card when it runs out, and then clears it.
     */
    private var pendingMerchantTokenCardId: String? = null

    /**
     * Counts 20 seconds with 1-second ticks that do nothing. approveMerchantTokenPayment and the
     * merchant-token branch of cancelPayment start it before sending their request. They cancel it
     * only once the request returns without an exception, so a request that throws or does not
     * return within 20 s ends in the timeout error.
     */
    internal val merchantTokenPaymentTimer =
        object : CountDownTimer(20000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                // Int.MIN_VALUE marks a model without an amount. The timeout footer goes into the
                // merchant slot and the header into the message, and the second argument true
                // matches the merchant-token error state built in onMerchantTokenUpdate.
                pendingMerchantTokenCardId?.let { cardId ->
                    updatePayment(
                        cardId,
                        PaymentStateError(
                            createPaymentModel(
                                Int.MIN_VALUE,
                                null,
                                null,
                                context.getString(R.string.bcui_merchantTokenRequest_timeout_footer),
                                context.getString(R.string.bcui_merchantTokenRequest_timeout_header),
                            ),
                            true,
                        )
                    )
                    // Cleared so that a later run of the timer, with no card pending, does
                    // nothing.
                    pendingMerchantTokenCardId = null
                    sendPaymentFailedTracking()
                }
            }
        }

    /**
     * Runs after the property initializers above it, so every relay and the timer exist before the
     * subscriptions and the payment callback are set up.
     */
    init {
        // Registers the callback object that turns the token manager's payment events into payment
        // states.
        setupPayment()
        setupCardHeader()
        setupCardSync()
        startExpiryPolling()
        setupPinEvents()
        setupBluebuyEvents()
        createNotificationChannel()
    }

    /**
     * The header is rebuilt when the current id changes or the map is published, and again when
     * the wallet state changes. distinctUntilChanged keeps repeated equal ids and wallet states
     * from rebuilding it.
     */
    private fun setupCardHeader() {
        val headerModel =
            Observable.combineLatest(
                currentCardIdRelay.distinctUntilChanged(),
                cardModels,
                BiFunction(::buildCardHeader),
            )

        val headerModelWithWalletState =
            Observable.combineLatest(
                walletState.distinctUntilChanged(),
                headerModel,
                BiFunction(::combineCardHeader),
            )

        headerModelWithWalletState
            .subscribeMain(::publishCurrentHeader)
    }

    private fun setupCardSync() {
        // the next sync counts as a first sync again
        syncRequests
            .subscribeIO {
                resetFirstSync()
            }

        // this ensures that we only get one sync event if multiple ones
        // occured within the specified time frame
        Observable
            .merge(
                forceReloadCards,
                syncRequests,
            )
            .debounce(250, TimeUnit.MILLISECONDS)
            .subscribeIO {
                // Example: a PIN verification and a reload 100 ms apart lead to a single
                // requestCardSync, 250 ms after the second one.
                requestCardSync()
            }
    }

    /**
     * Routes PIN events to handlePinViewEvent and card view events, such as card changes and
     * warning clicks, to handleCardViewEvent.
     */
    private fun setupPinEvents() {
        notificationRepository
            .pinViewEvent
            .subscribeIO {
                handlePinViewEvent(it)
            }

        notificationRepository
            .cardViewEvent
            .subscribeIO {
                handleCardViewEvent(it)
            }
    }

    /**
     * A verified PIN, by code or by biometrics, requests a sync, restarts the load state, unlocks
     * the wallet and resets every card model. A newly created PIN only requests the sync.
     */
    private fun handlePinViewEvent(event: BCUiPinViewEvent) {
        if (
            event is BCUiPinViewEventOnPinVerified ||
            event is BCUiPinViewEventOnPinVerifiedWithBiometrics
        ) {
            syncRequests.accept(Unit)
            // The debounced sync runs at least 250 ms later, so this reset comes first, and the
            // next barcode pass posts its sync-completed event again.
            syncState.value = CardsLoadState.NOT_STARTED
            // unlock wallet
            walletState.accept(WalletStateUnlocked)
            cardModels.value?.values?.forEach(CardModel::reset)
        } else if (event is BCUiPinViewEventOnPinCreated) {
            syncRequests.accept(Unit)
        }
    }

    /**
     * Adapter for withLatestFrom that drops the interval tick and keeps the models.
     */
    private fun cardValues(
        ignoredTimer: Long,
        value: Map<String, CardModel>,
    ): Collection<CardModel> =
        value.values

    /**
     * Each model recomputes its expiry state, and each expired barcode locks the wallet through
     * WalletStateLocked with its default arguments. The same map is then republished so the cells
     * and the header see the new states, but only while the token manager is unlocked.
     */
    private fun refreshCardExpiry(cardModels: Collection<CardModel>) {

        cardModels
            .forEach { cardModel ->
                cardModel.updateExpiryState()

                if (cardModel.barcodeState == BarcodeStateExpired) {
                    walletState.accept(WalletStateLocked())
                }
            }

        publishCardModels()
    }

    /**
     * The first tick comes at once (initial delay 0) and ticks repeat every 10000 ms on the io
     * scheduler. withLatestFrom pairs each tick with the current map, which is there from the
     * start because cardModels has a default value.
     */
    private fun startExpiryPolling() {
        val updates =
            Observable
                .interval(0, 10000, TimeUnit.MILLISECONDS, Schedulers.io())
                .withLatestFrom(cardModels, BiFunction(::cardValues))

        updates
            .subscribeIO(::refreshCardExpiry)
    }

    /**
     * Does nothing when the id has no model, for example after the map was replaced without that
     * card. The merged model replaces the entry in the current map under the same lock updateCards
     * uses. It is not published here; syncBarcodes publishes after its loop.
     */
    internal fun updateCardBarcode(cardId: String, barcode: BCBarcode?) {
        synchronized(cardModels) {
            val card = cardModels.value?.get(cardId) ?: return
            cardModels.value?.put(cardId, card.mergeWithBarcode(barcode))
        }
    }

    /**
     * Selects the card first, so currentCardId, currentContractId and currentBarcode refer to it
     * in the tracking and events that callers send next. The wallet is locked for every state. The
     * flag tells whether the state waits for the user to confirm, and it picks between the
     * confirmation-required and confirmation-finished events.
     */
    private fun updatePayment(cardId: String, paymentState: PaymentState) {
        selectCard(cardId)
        val tokenRequired = paymentState is PaymentStateConfirm || paymentState is PaymentStateMerchantTokenConfirm
        walletState.accept(WalletStateLocked(cardId, tokenRequired))

        if (tokenRequired || paymentState is PaymentStateMerchantTokenConfirm) {
            notificationRepository.post(BCUICardViewEventOnUserConfirmationRequired)
        } else {
            notificationRepository.post(BCUICardViewEventOnUserConfirmationFinished)
        }
        // apply the payment state once the cards have been loaded
        GlobalScope.launch {
            UpdatePaymentFilter(syncState)
                .take(1)
                .collect(UpdatePaymentCollector(this@CardRepositoryImpl, cardId, paymentState))
        }
    }

    /**
     * Runs in two passes: the offline cards from the token manager are shown first, and then the
     * online list replaces them. If reading the offline cards fails, offlineCards stays empty.
     * That later decides whether a failed online pass falls back to the default entry alone.
     */
    private suspend fun syncCards() {
        cardsLoading.accept(true)
        var offlineCards: List<BCCard> = emptyList()
        try {
            offlineCards = tokenManager.offlineCards.filterNotNull()
            updateCards(offlineCards, null)
            syncState.value = CardsLoadState.OFFLINE_CARD
        } catch (e: Exception) {
            Timber.e(e)
        }

        try {
            // The online list comes through GetCardsCallback; null entries are dropped.
            val cards = awaitCallback(GetCardsCallback(this)).filterNotNull()

            // A card that was inactive in its current model and is active online has finished
            // onboarding, and the tracking event carries its contract id. Cards that had no model
            // before post nothing.
            cards.forEach { card ->
                val previousCard =
                    cardModels
                        .value
                        ?.values
                        ?.map { it.card }
                        ?.find { it?.id == card.id }
                if (previousCard != null && !previousCard.isActive && card.isActive) {
                    notificationRepository.post(BCUiTrackingEventOnOnboardingCompleted(card.contractId))
                }
            }

            // An empty online list after a non-empty offline list is reported as the last card
            // having been deleted.
            if (cards.isEmpty() && offlineCards.isNotEmpty()) {
                notificationRepository.post(BCUiTrackingEventOnLastCardDeleted)
            }

            // The first online card that has no model yet is selected in preference to any
            // fallback. If the map is missing, the comparison with false fails and no card counts
            // as new.
            val newCardId = cards.find { cardModels.value?.containsKey(it.id) == false }?.id

            // Without online cards the default entry is selected. With cards, a fallback is only
            // needed when the selected card is no longer in the online list.
            var fallbackCardId: String? = DEFAULT_CARD_ID
            if (cards.isNotEmpty()) {
                val selectedCardId = currentCardId
                fallbackCardId =
                    if (
                        selectedCardId != null &&
                        selectedCardId != DEFAULT_CARD_ID &&
                        cards.none { it.id == selectedCardId }
                    ) {
                        // the selected card is gone, select the one before it
                        val previousIndex = cardIds.blockingFirst().indexOf(selectedCardId) - 1
                        cards[previousIndex.coerceIn(0, cards.lastIndex)].id
                    } else {
                        null
                    }
            }

            // getAndSet returns the old flag. On the first sync after a reset it returns true, the
            // loading flag is left set and firstSync becomes false. Later syncs clear the loading
            // flag before the update.
            if (!firstSync.getAndSet(false)) {
                cardsLoading.accept(false)
            }

            // Rebuilds the map, selects the new or fallback card and fetches barcodes.
            // ONLINE_CARDS is set only once that whole chain has returned.
            updateCards(cards, newCardId ?: fallbackCardId)
            syncState.value = CardsLoadState.ONLINE_CARDS
            notificationRepository.post(BCUiCardViewEventOnOnlineBarcodeSyncCompleted)
        } catch (e: Exception) {
            Timber.e(e)
            cardsLoading.accept(false)
            if (offlineCards.isEmpty()) {
                updateCards(emptyList(), null)
            }
            syncState.value = CardsLoadState.ONLINE_CARDS_FAILED
        }
    }

    /**
     * Fetches barcodes one card at a time, and only for active cards whose barcode is either not
     * loaded yet or failed before. Models in any other barcode state, models without a card and
     * inactive cards are skipped.
     */
    private suspend fun syncBarcodes() {
        val models = cardModels.value?.values
        if (models != null) {
            for (model in models) {
                if (
                    (model.barcodeState != BarcodeStateNotLoaded && model.barcodeState != BarcodeStateError) ||
                    model.card == null ||
                    !model.card.isActive
                ) {
                    continue
                }
                // Only a missing barcode is shown as loading; a failed one keeps its error state
                // while it is retried.
                if (model.barcodeState == BarcodeStateNotLoaded) {
                    model.barcodeState = BarcodeStateLoading
                }
                try {
                    val cardId = model.card.id
                    val barcode = awaitCallback(BarcodeRequest(this, model))
                    updateCardBarcode(cardId, barcode)
                } catch (e: Exception) {
                    // A failed request merges a null barcode into the model.
                    updateCardBarcode(model.card.id, null)
                }
            }
        }

        // Fires on the first barcode pass that sees NOT_STARTED. That is normally the pass inside
        // the offline update in syncCards, which sets OFFLINE_CARD again right after, so the event
        // is posted once per reset.
        if (syncState.value == CardsLoadState.NOT_STARTED) {
            syncState.value = CardsLoadState.OFFLINE_CARD
            notificationRepository.post(BCUiCardViewEventOnBarcodeSyncCompleted)
        }
        // Pushes the barcode merges, which changed the current map in place, to subscribers.
        publishCardModels()
    }

    /**
     * An id that already has a model gets that model merged with the new card through
     * mergeWithCard. New ids get a fresh CardModel, and ids missing from the list drop out of the
     * new map.
     */
    private suspend fun updateCards(cards: List<BCCard?>, selectedCardId: String?) {
        // without any card a single default card entry is shown
        val cardList =
            if (cards.isEmpty()) {
                // Example: an empty list becomes [null], which maps to one entry keyed
                // DEFAULT_CARD_ID.
                cards.toMutableList().apply { add(null) }
            } else {
                cards
            }

        // The merge and the new map's publishing hold the map's lock, as the barcode and payment updates
        // do, so that neither is put into the old map meanwhile and lost.
        synchronized(cardModels) {
            cardModels.accept(
                cardList
                    .map { card ->
                        val id = card?.id ?: DEFAULT_CARD_ID
                        id to (cardModels.value?.get(id)?.mergeWithCard(card) ?: CardModel(card))
                    }.toMap()
                    .toMutableMap()
            )
        }

        // A null selection keeps the current card as it is.
        if (selectedCardId != null) {
            selectCard(selectedCardId)
        }

        // Barcodes are fetched after every update, offline and online, before the caller moves the
        // sync state on.
        syncBarcodes()
    }

    /**
     * NOT_STARTED lasts until the first barcode pass after a reset, OFFLINE_CARD follows once
     * offline cards are shown, and the pass ends in one of the two online outcomes.
     */
    internal enum class CardsLoadState {
        NOT_STARTED, OFFLINE_CARD, ONLINE_CARDS, ONLINE_CARDS_FAILED
    }

    override fun isDefaultCardAvailable(): Boolean {
        return tokenManager.isShowDefaultCard
    }

    /**
     * Without an SDK config the VAS web view is shown.
     */
    override fun showVasWebView(): Boolean {
        return tokenManager.uiSdkConfig?.isVasView ?: true
    }

    override val appType: BCUiSdkConfig.AppType = BCUiSdkConfig.AppType.MERCHANT_SCAN

    /**
     * True only when the config enables the header camera button and the current card's model can
     * pay. A missing config, no current card or an unknown id gives false, because the elvis
     * operator binds tighter than && and so each side defaults to false on its own.
     */
    override fun canPay(): Boolean =
        tokenManager.uiSdkConfig?.isCardHeaderCameraButton ?: false && cardModels.value?.get(currentCardId ?: "")?.canPay() ?: false

    /**
     * Acts only on the two confirmation states of a known card; other states and unknown ids are
     * ignored. The cancelled state is set only when the overlay model is a PaymentModel.
     */
    override fun cancelPayment(cardId: String) {
        cardModels
            .value
            ?.get(cardId)
            ?.let { card ->
                when (val paymentState = card.paymentState) {
                    is PaymentStateConfirm -> {
                        val paymentModel = paymentState.paymentOverlayModel as? PaymentModel
                        paymentModel?.let {
                            updatePayment(
                                cardId,
                                PaymentStateCancelled(paymentModel),
                            )
                        }

                        // Long.MIN_VALUE marks a confirmation raised by a bluebuy request, which
                        // is cancelled through the payment model's cancelledAction rather than
                        // through the token manager. updatePayment has just selected cardId, so
                        // the current card is that card.
                        if (paymentState.identifier == Long.MIN_VALUE) {
                            val currentPaymentModel = findPaymentModel(requireCurrentCardId())
                            currentPaymentModel?.cancelledAction?.invoke()
                        } else {
                            // The token manager is told to cancel only when the card has a loaded
                            // barcode; the request is not awaited, and a failure is only logged.
                            // The mCommerce and mini app cancel results are sent either way, and
                            // sendMiniAppResult also clears the mini app data.
                            val barcode = (card.barcodeState as? BarcodeStateLoaded)?.barcode
                            barcode?.onlineLongCode?.let { onlineLongCode ->
                                GlobalScope.launch {
                                    try {
                                        awaitCallback<Boolean> {
                                            tokenManager.cancelPayment(paymentState.identifier, onlineLongCode, it)
                                        }
                                    } catch (e: Exception) {
                                        Timber.e(e)
                                    }
                                }
                            }
                            if (settingsRepository.mCommerceData != null) {
                                notificationRepository.post(BCUICardViewEventOnMCommerceCancelled)
                            }
                            settingsRepository.miniAppData?.let { miniAppData ->
                                sendMiniAppResult(miniAppData.xCancel)
                            }
                        }

                    }

                    is PaymentStateMerchantTokenConfirm -> {
                        // A merchant-token cancel uses the same timer as an approval, so the
                        // timeout error appears if the cancel request does not return normally
                        // within 20 s.
                        val paymentModel = paymentState.paymentOverlayModel as? PaymentModel
                        paymentModel?.let {
                            updatePayment(
                                cardId,
                                PaymentStateMerchantTokenCancelled(paymentModel),
                            )
                        }
                        pendingMerchantTokenCardId = cardId
                        merchantTokenPaymentTimer.start()
                        GlobalScope.launch {
                            try {
                                awaitCallback<Boolean> {
                                    tokenManager.cancelMerchantTokenRequest(paymentState.identifier, it)
                                }
                                merchantTokenPaymentTimer.cancel()
                            } catch (e: Exception) {
                                Timber.e(e)
                            }
                        }
                    }

                    else -> {}
                }
            }
    }

    /**
     * Custom settings from the provider are appended to the wallet section. When the menu has no
     * wallet section, a section titled "-" with an empty list is created first and the card
     * section is kept. The items go into the given menu's own list, so passing the same menu twice
     * appends them twice.
     */
    override fun createSettings(menu: BCCardMenu?): BCCardMenu {
        var cardMenu = menu ?: BCCardMenu(null, null)
        val customSettings = providerRepository.settingsProvider?.customSettings

        if (customSettings != null && cardMenu.walletSection == null) {
            cardMenu =
                BCCardMenu(
                    BCCardMenuSection("-", items = LinkedList()),
                    cardMenu.cardSection,
                )
        }

        if (customSettings != null) {
            cardMenu.walletSection?.items?.addAll(customSettings)
        }

        return cardMenu
    }

    /**
     * A failed request gives an empty menu instead of an exception; null entries of the card
     * section are removed.
     */
    override suspend fun getCardMenu(): BCCardMenu {
        val menu =
            try {
                awaitCallback<BCCardMenu> { tokenManager.requestCardMenus(it) }
            } catch (e: Exception) {
                BCCardMenu(null, null)
            }
        return BCCardMenu(menu.walletSection, menu.cardSection?.filterNotNull())
    }

    /**
     * Maps each publication of the map to the cell model of one card, passing the total entry
     * count and, only when no default card is available, the loading flag. An id with no model
     * throws inside map, which ends the stream with an error. distinctUntilChanged drops a cell
     * model equal to the previous one.
     */
    override fun getCardModel(cardId: String): Observable<CardCellModel> =
        cardModels
            .map { models ->
                models.values
                    .find { (it.card?.id ?: DEFAULT_CARD_ID) == cardId }
                    ?.getCardCellModel(
                        context,
                        models.size,
                        if (!isDefaultCardAvailable()) cardsLoading.value ?: false else false,
                    )
                    ?: throw Exception("Card model for card with id $cardId not found!")
            }.distinctUntilChanged()

    /**
     * Returns an empty Nullable when the config turns the header off (a missing config leaves it
     * on) or when the current id has no model. The scan button is hidden when the camera button is
     * switched off or the card is onboarding or suspended. Otherwise it is enabled, like the
     * settings button, only while no payment state is set and the barcode is neither expired nor
     * failed.
     */
    private fun buildCardHeader(currentCardId: String, it: Map<String, CardModel>): Nullable<CardHeaderModel> =
        Nullable(
            if (tokenManager.uiSdkConfig?.isCardHeader != false) {
                it.get(currentCardId)?.let { currentCardModel ->
                    CardHeaderModel(
                        if (tokenManager.uiSdkConfig?.isCardHeaderLogo != false) currentCardModel.card?.displayName else null,
                        if (tokenManager.uiSdkConfig?.isCardHeaderCameraButton == false) {
                            HIDDEN
                        } else if (currentCardModel.card?.state == BCCardState.ONBOARDING) {
                            HIDDEN
                        } else if (currentCardModel.card?.state == BCCardState.SUSPENDED) {
                            HIDDEN
                        } else {
                            if (currentCardModel.paymentState == null && currentCardModel.barcodeState != BarcodeStateExpired && currentCardModel.barcodeState != BarcodeStateError) ENABLED else DISABLED
                        },
                        if (currentCardModel.card?.overlay?.type == BCOverlayType.WARNING) ENABLED else HIDDEN,
                        if (!tokenManager.isShowCardSettings) {
                            HIDDEN
                        } else {
                            if (currentCardModel.paymentState == null && currentCardModel.barcodeState != BarcodeStateExpired && currentCardModel.barcodeState != BarcodeStateError) ENABLED else DISABLED
                        }
                    )
                }
            } else {
                null
            }
        )

    /**
     * Only an enabled icon reacts to the wallet: a locked wallet turns it into DISABLED, while
     * hidden and disabled icons stay as they are.
     */
    private fun applyWalletState(state: IconState, walletState: WalletState): IconState =
        if (state == ENABLED) {
            when (walletState) {
                WalletStateUnlocked -> ENABLED
                is WalletStateLocked -> DISABLED
            }
        } else {
            state
        }

    /**
     * The warning button is passed through without the wallet state, so it stays usable while a
     * payment locks the wallet.
     */
    private fun combineCardHeader(
        walletState: WalletState,
        currentHeader: Nullable<CardHeaderModel>,
    ): Nullable<CardHeaderModel> =
        Nullable(
            currentHeader.value?.let { header ->
                CardHeaderModel(
                    header.cardName,
                    applyWalletState(header.showScanButton, walletState),
                    header.showWarningButton,
                    applyWalletState(header.showSettingsButton, walletState),
                )
            }
        )

    /**
     * Null when the card is unknown, has no payment state, or its overlay model is not a
     * PaymentModel.
     */
    private fun findPaymentModel(cardId: String): PaymentModel? =
        cardModels.value?.get(cardId)?.paymentState?.paymentOverlayModel as? PaymentModel

    /**
     * A null currency code falls back to EUR. The confirm action is wrapped in a lambda, so a null
     * action gives a model whose confirm does nothing.
     */
    private fun createPaymentModel(
        amount: Int,
        currencyCode: String?,
        currencySymbol: String?,
        merchant: String,
        message: String? = null,
        confirmAction: (() -> Unit)? = null,
        cancelAction: (() -> Unit)? = null,
    ): PaymentModel =
        PaymentModel(
            amount,
            Currency(currencyCode ?: "EUR", currencySymbol),
            merchant,
            headerMessage = message,
            confirmedAction = { confirmAction?.invoke() },
            cancelledAction = null,
        )

    /**
     * Snapshot counterpart of payableAccountsFlow; unlike the flow, it returns an empty list when
     * nothing can pay.
     */
    override val payableAccounts: List<BCUiPayableAccount>
        get() = cardModels
            .value
            ?.values
            ?.filter(CardModel::canPay)
            ?.mapNotNull(CardModel::card)
            ?.map(BCCard::toPayableAccount)
            ?: emptyList()

    override val currentCardId: String?
        get() = currentCardIdRelay.value

    override val currentCardIndex: Int
        get() = tokenManager.lastCardIndex

    /**
     * Null unless canPay holds for the current card.
     */
    override val currentPayableAccount: BCUiPayableAccount?
        get() = if (canPay()) {
            cardModels.value?.get(currentCardId ?: "")?.card?.toPayableAccount()
        } else {
            null
        }

    /**
     * Null when no card is selected, when the current entry is the default one, which has no card,
     * or when the id has no model.
     */
    override val currentContractId: String?
        get() = cardModels.value?.get(currentCardId)?.card?.contractId

    /**
     * The identifier Long.MAX_VALUE takes the regular path in cancelPayment. Approval goes through
     * approvePayment, which uses the mCommerce data when it is a barcode request. The card is the
     * chosen account's: its selection event may not have been handled yet.
     */
    override fun onMCommerceBarcodeRequest(cardId: String, paymentModel: PaymentModel) {
        updatePayment(
            cardId,
            PaymentStateConfirm(
                createPaymentModel(
                    paymentModel.amount,
                    paymentModel.currency.currencyCode,
                    paymentModel.currency.currencySymbol,
                    paymentModel.merchant,
                    confirmAction = ApprovePaymentAction(this, cardId),
                ),
                Long.MAX_VALUE,
            ),
        )
    }

    /**
     * Throws when no card has been selected yet.
     */
    private fun requireCurrentCardId(): String =
        currentCardId ?: throw Exception("No card selected!")

    /**
     * Does nothing for an unknown card. For an mCommerce barcode request, the mCommerce token is
     * approved together with the card's online long code. Otherwise the confirmation identifier
     * and the code go to the token manager without waiting for the answer, and a failure is only
     * logged. A missing code, identifier or mCommerce token means no request is sent.
     */
    internal fun approvePayment(cardId: String) {
        val model = cardModels.value?.get(cardId) ?: return
        val identifier = (model.paymentState as? PaymentStateConfirm)?.identifier
        val onlineLongCode = (model.barcodeState as? BarcodeStateLoaded)?.barcode?.onlineLongCode
        val mCommerceData = settingsRepository.mCommerceData

        if (mCommerceData != null && mCommerceData.requestType == MCommerceData.RequestType.BARCODE_REQUEST) {
            val token = mCommerceData.token
            if (token != null && onlineLongCode != null) {
                approveMCommerceBarcodeRequest(onlineLongCode, token)
            }
        } else if (identifier != null && onlineLongCode != null) {
            GlobalScope.launch {
                try {
                    awaitCallback<Boolean> { tokenManager.approvePayment(identifier, onlineLongCode, 0, it) }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
    }

    /**
     * The result is posted as an mCommerce success or error event.
     */
    private fun approveMCommerceBarcodeRequest(onlineLongCode: String, token: String) {
        tokenManager.approvePayment(
            onlineLongCode,
            token,
            ApproveMCommerceBarcodeCallback(this),
        )
    }

    /**
     * Requires the card to be in the merchant-token confirmation state; any other state returns
     * without a request. The wallet is locked without a token requirement while the answer is
     * pending, and the 20 s timer turns a missing answer into the timeout error.
     */
    internal fun approveMerchantTokenPayment(cardId: String) {
        val model = cardModels.value?.get(cardId) ?: return
        val identifier = (model.paymentState as? PaymentStateMerchantTokenConfirm)?.identifier ?: return

        walletState.accept(WalletStateLocked(cardId, false))
        pendingMerchantTokenCardId = cardId
        merchantTokenPaymentTimer.start()
        GlobalScope.launch {
            try {
                awaitCallback(ApproveMerchantTokenRequest(this@CardRepositoryImpl, identifier))
                merchantTokenPaymentTimer.cancel()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    private fun sendNotificationOnMerchantTokenUpdated() {
        notificationRepository.post(BCUiTrackingEventOnMerchantTokenStateUpdated(currentContractId))
    }

    /**
     * currentContractId follows the selected card, so the event carries the contract of the card
     * that updatePayment last selected.
     */
    internal fun sendNotificationOnPaymentConfirmed() {
        notificationRepository.post(BCUiTrackingEventOnConfirmPayment(currentContractId))
    }

    /**
     * The custom parameter is read first, or an empty string when there is no provider, and is
     * appended to the URL from the token manager. Any failure returns null.
     */
    override suspend fun getOnboardingUrl(): String? =
        try {
            providerRepository.customOnboardingProvider?.customOnboardingUrlParam.orEmpty()
                .let { awaitCallback<String> { callback -> tokenManager.getNewCardUrl(callback) } + it }
        } catch (e: Exception) {
            null
        }

    /**
     * A failed request comes back as an empty string, not as an exception.
     */
    override suspend fun getVasWebViewUrl(): String =
        try {
            awaitCallback<String> { tokenManager.getBottomSheetWebViewUrl(it) }
        } catch (e: Exception) {
            ""
        }

    /**
     * Uses the card's online long code when its barcode is loaded, and an empty code otherwise,
     * also for an unknown card id. A null response is turned into an exception.
     */
    override suspend fun processQrCode(
        cardId: String,
        qrCode: String,
        miniAppId: String?,
    ): BCTokenQRCodeResponse {
        val onlineLongCode =
            (cardModels.value?.get(cardId)?.barcodeState as? BarcodeStateLoaded)
                ?.barcode
                ?.onlineLongCode
        return awaitCallback<BCTokenQRCodeResponse?> {
            tokenManager.postQRCode(qrCode, onlineLongCode.orEmpty(), miniAppId, it)
        } ?: throw Exception("INVALID DATA: No card found with given cardId or no valid barcode found or the barcode is expired.")
    }

    /**
     * Unknown ids return without a request, and the default entry has no card, so it passes a null
     * reference. The card list is not refreshed here.
     */
    override suspend fun removeCard(cardId: String) {
        val model = cardModels.value?.get(cardId) ?: return
        awaitCallback<Boolean> { tokenManager.removeCard(model.card?.reference, it) }
    }

    /**
     * Example: with ids [A, B, C], a stored index of 1 selects B, while an index of 3 or one below
     * 0 changes nothing.
     */
    override fun resetCurrentCardIndex() {
        val ids = cardIds.blockingFirst()
        if (ids.isNotEmpty()) {
            val lastCardIndex = tokenManager.lastCardIndex
            if (lastCardIndex >= 0 && lastCardIndex < ids.size) {
                selectCard(ids[lastCardIndex])
            }
        }
    }

    /**
     * Suspends until an online pass has ended, and returns at once if one already has. The result
     * is true only when that pass succeeded and the map holds the default entry, which updateCards
     * creates for an empty list.
     */
    override suspend fun shouldAutoStartOnboarding(): Boolean =
        syncState
            .filter { it == CardsLoadState.ONLINE_CARDS || it == CardsLoadState.ONLINE_CARDS_FAILED }
            .map { it == CardsLoadState.ONLINE_CARDS && cardModels.value?.containsKey(DEFAULT_CARD_ID) == true }
            .first()

    override fun reloadCards() {
        forceReloadCards.accept(Unit)
    }

    /**
     * Requests made while the token manager is locked are dropped; a sync only starts with a
     * request made after it is unlocked.
     */
    private fun requestCardSync() {
        GlobalScope.launch {
            if (tokenManager.isUnlocked) {
                syncCards()
            }
        }
    }

    private fun resetFirstSync() {
        firstSync.set(true)
    }

    private fun setupBluebuyEvents() {
        notificationRepository
            .bluebuyViewEvent
            .subscribeIO {
                handleBluebuyEvent(it)
            }
    }

    /**
     * Bluebuy requests always use the current card and are marked with Long.MIN_VALUE, which
     * cancelPayment uses to cancel them locally. Each branch calls requireCurrentCardId, which
     * throws when no card is selected.
     */
    private fun handleBluebuyEvent(event: BCUiBluebuyViewEvent) {
        if (event is BCUiBluebuyViewEventOnRequestPayment) {
            val currentCardId = requireCurrentCardId()
            val paymentModel = event.paymentData.toPaymentModel()

            updatePayment(
                currentCardId,
                PaymentStateConfirm(
                    paymentModel,
                    Long.MIN_VALUE,
                ),
            )
        } else if (event == BCUiBluebuyViewEventOnSuccess) {
            val currentCardId = requireCurrentCardId()
            // Success is shown only when the current card still holds a PaymentModel, whose amount
            // and merchant then feed the notification.
            val paymentModel = findPaymentModel(currentCardId)

            paymentModel?.let {
                updatePayment(
                    currentCardId,
                    PaymentStateSuccess(paymentModel),
                )

                notifyPaymentSuccess(paymentModel)

                sendPaymentSuccessTracking()
            }
        } else if (event is BCUiBluebuyViewEventOnError) {
            val currentCardId = requireCurrentCardId()
            updatePayment(
                currentCardId,
                PaymentStateError(PaymentModel.withError(event.error, event.paymentData)),
            )
            sendPaymentFailedTracking()
        }
    }

    /**
     * Runs only when the config asks for it; an amount the formatter cannot format is shown as an
     * empty string.
     */
    private fun notifyPaymentSuccess(paymentModel: PaymentModel) {
        if (settingsRepository.config.sendNotificationOnPaymentSuccess) {
            val formattedAmount = paymentModel.currency.formatAmount(paymentModel.amount)
            notificationService.schedulePaymentSuccess(context, paymentModel.merchant, formattedAmount ?: "")
        }
    }

    /**
     * A warning click toggles the overlay of the current card's model in place and passes
     * forceHide through. Republishing then refreshes the header's warning button and the cells.
     */
    private fun handleCardViewEvent(event: BCUiCardViewEvent) {
        if (event is BCUiCardViewEventOnCardChanged) {
            selectCard(event.cardId)
        } else if (event is BCUiCardViewEventOnWarningClicked) {
            currentCardId
                ?.let { cardId ->
                    cardModels.value?.get(cardId)?.toggleOverlay(event.forceHide)
                    publishCardModels()
                }
        }
    }

    /**
     * The relay is updated before the index is looked up, so header subscribers already see the
     * new id. Example: with ids [A, B], selecting B gives index 1, which the token manager stores.
     * An unknown id publishes -1 and is still passed on, while the default entry's index is not
     * stored.
     */
    private fun selectCard(cardId: String) {
        currentCardIdRelay.accept(cardId)

        val index = cardIds.blockingFirst().indexOf(cardId)

        currentCardIndexFlow.accept(index)

        if (cardId != DEFAULT_CARD_ID) {
            tokenManager.setCardIndex(index)
        }
    }

    /**
     * Each callback goes through updatePayment, so the card is selected before the tracking calls
     * read the current contract id.
     */
    private fun setupPayment() {
        tokenManager.setPaymentCallback(
            object : BCTokenManager.BCTokenPaymentCallback {
                override fun onPaymentDidSucceed(
                    card_id: String,
                    amount: Int,
                    currency: String?,
                    currencySymbol: String?,
                    merchant: String,
                ) {
                    // The mCommerce success carries the current barcode, which belongs to the
                    // paying card because updatePayment selected it. Nothing is posted when that
                    // card has no loaded barcode.
                    val paymentModel = createPaymentModel(amount, currency, currencySymbol, merchant)
                    updatePayment(
                        card_id,
                        PaymentStateSuccess(paymentModel),
                    )
                    notifyPaymentSuccess(paymentModel)
                    sendPaymentSuccessTracking()
                    if (settingsRepository.mCommerceData != null) {
                        currentBarcode?.let { currentBarcode ->
                            notificationRepository.post(BCUICardViewEventOnMCommerceSuccess(barcode = currentBarcode))
                        }
                    }
                    settingsRepository.miniAppData?.let { miniAppData ->
                        sendMiniAppResult(miniAppData.xSuccess)
                    }
                }

                override fun onPaymentDidFail(
                    card_id: String,
                    amount: Int,
                    currency: String?,
                    currencySymbol: String?,
                    merchant: String,
                ) {
                    // The mCommerce error uses a generic localized message. The mini app gets its
                    // error result, which also clears the mini app data.
                    val paymentModel = createPaymentModel(amount, currency, currencySymbol, merchant)
                    updatePayment(
                        card_id,
                        PaymentStateError(paymentModel),
                    )
                    sendPaymentFailedTracking()
                    if (settingsRepository.mCommerceData != null) {
                        notificationRepository.post(
                            BCUICardViewEventOnMCommerceError(
                                BCUiGenericError(context.getString(R.string.bcui_paymentoverlay_error)),
                            ),
                        )
                    }
                    settingsRepository.miniAppData?.let { miniAppData ->
                        sendMiniAppResult(miniAppData.xError)
                    }
                }

                // The identifier is kept in the confirm state, where approvePayment and
                // cancelPayment read it to answer the request.
                override fun onRequestPaymentConfirmation(
                    card_id: String,
                    identifier: Long,
                    signatureRequired: Boolean,
                    amount: Int,
                    currency: String?,
                    currencySymbol: String?,
                    merchant: String,
                    isUnsure: Boolean,
                    countdown: IntArray?,
                    transactionType: BCTransactionType?,
                ) {
                    updatePayment(
                        card_id,
                        PaymentStateConfirm(
                            createPaymentModel(
                                amount,
                                currency,
                                currencySymbol,
                                merchant,
                                confirmAction = ApprovePaymentAction(this@CardRepositoryImpl, card_id),
                            ),
                            identifier,
                        ),
                    )
                }

                // Messages without a card id are ignored. The confirmed, declined and revoked
                // states return from the callback once handled. Their models carry no amount
                // (Int.MIN_VALUE) and put the footer in the merchant slot and the header in the
                // message.
                override fun onMerchantTokenUpdate(merchantTokenMessage: BCMerchantTokenMessage) {
                    merchantTokenMessage.cardId?.let { cardId ->
                        when (merchantTokenMessage.state) {
                            BCMerchantTokenState.USER_CONFIRMED -> {
                                updatePayment(
                                    cardId,
                                    PaymentStateSuccess(
                                        createPaymentModel(
                                            Int.MIN_VALUE,
                                            null,
                                            null,
                                            merchantTokenMessage.footerMessage.orEmpty(),
                                            merchantTokenMessage.headerMessage.orEmpty(),
                                        ),
                                        true,
                                    ),
                                )
                                sendPaymentSuccessTracking()
                                return
                            }
                            BCMerchantTokenState.USER_DECLINED -> {
                                updatePayment(
                                    cardId,
                                    PaymentStateError(
                                        createPaymentModel(
                                            Int.MIN_VALUE,
                                            null,
                                            null,
                                            merchantTokenMessage.footerMessage.orEmpty(),
                                            merchantTokenMessage.headerMessage.orEmpty(),
                                        ),
                                        true,
                                    ),
                                )
                                sendPaymentFailedTracking()
                                return
                            }
                            BCMerchantTokenState.REVOKED -> {
                                updatePayment(
                                    cardId,
                                    PaymentStateMerchantTokenRevoked(
                                        createPaymentModel(
                                            Int.MIN_VALUE,
                                            null,
                                            null,
                                            merchantTokenMessage.footerMessage.orEmpty(),
                                            merchantTokenMessage.headerMessage.orEmpty(),
                                        ),
                                    ),
                                )
                                sendPaymentFailedTracking()
                                return
                            }
                            // A missing state is handled like ACTIVE: header and footer are shown
                            // as a message, and the state-updated tracking event is posted.
                            null, BCMerchantTokenState.ACTIVE -> {
                                updatePayment(
                                    cardId,
                                    PaymentStateMessage(
                                        PaymentMessageModel(
                                            merchantTokenMessage.headerMessage.orEmpty(),
                                            merchantTokenMessage.footerMessage.orEmpty(),
                                            merchantTokenMessage.state == BCMerchantTokenState.REVOKED,
                                        ),
                                    ),
                                )
                                sendNotificationOnMerchantTokenUpdated()
                            }
                            else -> {}
                        }
                    }
                }

                override fun onReceiveNotification(
                    card_id: String,
                    timeoutInMilliseconds: Long,
                    shortMessage: String?,
                    detailMessage: String?,
                    type: BCNotificationType?,
                ) {
                    TODO("Backend notification -> Not yet implemented")
                }

                // The identifier and message stay in the state; approveMerchantTokenPayment and
                // cancelPayment read the identifier from there.
                override fun onRequestMerchantTokenConfirmation(
                    cardId: String,
                    identifier: Long,
                    message: String,
                    amount: Int,
                    currency: String?,
                    currencySymbol: String?,
                    merchant: String,
                ) {
                    updatePayment(
                        cardId,
                        PaymentStateMerchantTokenConfirm(
                            createPaymentModel(
                                amount,
                                currency,
                                currencySymbol,
                                merchant,
                                confirmAction = ApproveMerchantPaymentAction(this@CardRepositoryImpl, cardId),
                            ),
                            identifier,
                            message,
                        ),
                    )
                }

                // The token is compared with the online long code of each loaded barcode; with no
                // match, nothing happens. The burned state has no amount or merchant, only the
                // localized header.
                override fun onTokenBurned(
                    token: String,
                    getCreditCardMessage: Boolean,
                ) {
                    BCLog.d("CardRepositoryImpl", "Token burned $token -> $getCreditCardMessage")
                    val cardId =
                        cardModels
                            .value
                            ?.values
                            ?.toList()
                            ?.find {
                                val barcodeState = it.barcodeState
                                barcodeState is BarcodeStateLoaded && barcodeState.barcode.onlineLongCode == token
                            }
                            ?.card
                            ?.id
                    if (cardId != null) {
                        notificationRepository.post(BCUICardViewEventOnTokenBurned)
                        updatePayment(
                            cardId,
                            PaymentStateTokenBurned(
                                createPaymentModel(
                                    Int.MIN_VALUE,
                                    null,
                                    null,
                                    "",
                                    context.getString(R.string.bcui_paymentoverlay_tokenBurnedHeader),
                                ),
                            ),
                        )
                    }
                }
            },
        )
    }

    /**
     * Pushes the current map instance again so subscribers see changes made in place; while the
     * token manager is locked, nothing is pushed.
     */
    internal fun publishCardModels() {
        if (tokenManager.isUnlocked) {
            cardModels
                .value
                ?.let(cardModels::accept)
        }
    }

    private fun publishCurrentHeader(model: Nullable<CardHeaderModel>) {
        currentCardHeader.accept(model)
    }

    /**
     * Tracks the current card's contract, plays the YES sound and vibrates; the failure variant
     * below uses the NO sound instead.
     */
    private fun sendPaymentSuccessTracking() {
        notificationRepository.post(BCUiTrackingEventOnPaymentSuccessful(currentContractId))
        deviceService.playSound(DeviceServiceImpl.SoundType.YES.name)
        deviceService.vibrate()
    }

    private fun sendPaymentFailedTracking() {
        notificationRepository.post(BCUiTrackingEventOnPaymentFailed(currentContractId))
        deviceService.playSound(DeviceServiceImpl.SoundType.NO.name)
        deviceService.vibrate()
    }

    /**
     * Posts the result to the overlay mini app when the mini app runs in an overlay web view, and
     * to the VAS mini app otherwise. Clearing the data means later results send nothing until new
     * mini app data is set.
     */
    private fun sendMiniAppResult(result: String) {
        val overlayMiniApp = settingsRepository.miniAppData?.isOverlayWebView == true
        notificationRepository.post(if (overlayMiniApp) BCUICardViewEventOnOverlayMiniAppResult(result) else BCUICardViewEventOnVASMiniAppResult(result))
        settingsRepository.miniAppData = null
    }

    /**
     * Null unless the current card's barcode is loaded.
     */
    override val currentBarcode: String?
        get() = (cardModels.value?.get(currentCardId)?.barcodeState as? BarcodeStateLoaded)
            ?.barcode
            ?.onlineLongCode

    private fun createNotificationChannel() {
        notificationService.createNotificationChannel(context)
    }

    companion object {
        /**
         * Map key and card id of the default entry shown when there are no cards; selectCard does
         * not store its index with the token manager.
         */
        private const val DEFAULT_CARD_ID = "DEFAULT_CARD"
    }
}
