package at.privatra.sdk.ui.business.models

import android.content.Context
import at.privatra.sdk.token.BCBarcode
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCOverlayDisplayStrategy
import at.privatra.sdk.token.BCOverlayType
import at.privatra.sdk.ui.business.card.toCardCellModel
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * @param card is the information about the token
 * @param barcodeState for the current state of the barcode
 * @param paymentState for displaying the last payment information
 * @param showOverlay is a flag indicating whether or not to display an overlay above the token
 *
 */
internal data class CardModel(
    val card: BCCard?,
    var barcodeState: BarcodeState = BarcodeStateNotLoaded,
    var paymentState: PaymentState? = null,
    @Volatile var showOverlay: Boolean = false
) {
    /**
     * Cache for getCardCellModel: barcode and card merges carry it over, a payment merge rebuilds
     * it, and reset clears it.
     */
    private var cardCellModel: CardCellModel? = null

    /**
     * Returns `true` if the card has a valid barcode ready to pay
     */
    fun canPay(): Boolean = card?.isActive == true &&
        barcodeState is BarcodeStateLoaded &&
        paymentState == null &&
        card.overlay?.type != BCOverlayType.BLOCKER

    /**
     * Returns the `CardCellModel` that represents this `CardModel` in the list.
     * It returns a cached version if available, unless the overlay has been just closed.
     */
    fun getCardCellModel(context: Context, position: Int, isPreviewCard: Boolean): CardCellModel {
        // While showOverlay is true the cache is bypassed and a new cell model is built on every
        // call; that new model is not stored.
        val cckCardModel = if (cardCellModel == null || showOverlay) {
            null
        } else {
            cardCellModel
        }

        return cckCardModel ?: this.toCardCellModel(context, position, isPreviewCard)
    }

    /**
     * Merges this model with new barcode data returning a new `CardModel` instance.
     */
    fun mergeWithBarcode(barcode: BCBarcode?) = CardModel(
        card = card,
        barcodeState = when (val stateBarcode = barcodeState) {
            is BarcodeStateExpired -> stateBarcode
            is BarcodeStateLoaded -> {
                // A null barcode keeps the loaded one, and a new barcode keeps the original load
                // date, so expiry is still measured from the first load.
                if (barcode == null) {
                    stateBarcode
                } else {
                    BarcodeStateLoaded(barcode = barcode, date = stateBarcode.date)
                }
            }
            else -> {
                // A barcode without an online long code counts as an error; a valid one is stamped
                // with the load time that updateExpiryState checks.
                if (barcode != null && barcode.onlineLongCode != null) {
                    BarcodeStateLoaded(barcode = barcode, date = Date())
                } else {
                    BarcodeStateError
                }
            }
        },
        paymentState = paymentState,
        showOverlay = showOverlay
    ).also {
        it.cardCellModel = cardCellModel
    }

    /**
     * Merges this model with a new card instance returning a new `CardModel` instance.
     */
    fun mergeWithCard(card: BCCard?) = CardModel(
        card = card,
        barcodeState = barcodeState,
        paymentState = paymentState,
        showOverlay = when (card?.overlay?.type) {
            // This when covers every overlay type plus null, so a new BCOverlayType must be
            // handled here.
            BCOverlayType.BLOCKER -> true
            BCOverlayType.WARNING ->
                card.overlay.displayStrategy == BCOverlayDisplayStrategy.IMMEDIATE
            null -> false
        }
    ).also { it.cardCellModel = cardCellModel }

    /**
     * Merges this model with new payment data returning a new `CardModel` instance.
     * Also, it schedules a timer to show the overlay if needed.
     */
    fun mergeWithPayment(
        context: Context,
        newPaymentState: PaymentState,
        updateAction: () -> Unit
    ): CardModel {
        // If the token has expired, don't update the state.
        // Payment state is effectively ignored.
        if (barcodeState == BarcodeStateExpired) {
            // The same instance is returned, so the new payment state is dropped.
            return this
        }

        return CardModel(
            card = card,
            barcodeState = barcodeState,
            paymentState = newPaymentState,
            showOverlay = card?.overlay?.type == BCOverlayType.BLOCKER
        ).also { model ->
            model.cardCellModel = model.toCardCellModel(context)

            // `PAYMENT_SUCCESS` uses a timeout to decide when to update the state again.
            val overlay = model.card?.overlay
            // The timer sets showOverlay on the new model, not on this one, after
            // displayStrategyAppearanceDelay milliseconds. Both that change and updateAction run
            // on the Timer's own background thread.
            if (overlay != null && newPaymentState is PaymentStateSuccess) {
                if (overlay.displayStrategy == BCOverlayDisplayStrategy.PAYMENT_SUCCESS) {
                    val timer = Timer()
                    timer.schedule(
                        object : TimerTask() {
                            override fun run() {
                                model.showOverlay = true
                                updateAction.invoke()
                                timer.cancel()
                            }
                        },
                        overlay.displayStrategyAppearanceDelay.toLong()
                    )
                }
            }
        }
    }

    /**
     * Resets the state of this card model to its initial state.
     */
    fun reset() {
        barcodeState = BarcodeStateNotLoaded
        paymentState = null
        showOverlay = false
        // Clearing the cache makes the next getCardCellModel call rebuild the cell model.
        cardCellModel = null
    }

    /**
     * Toggles the overlay according to the internal state of this card model.
     */
    fun toggleOverlay(temporarilyHide: Boolean = false) {
        //  Only warnings can be temporarily hidden.
        if (card?.overlay?.type == BCOverlayType.WARNING) {
            // temporarilyHide always forces the overlay off; otherwise the overlay flips. Other
            // overlay types leave showOverlay untouched.
            showOverlay = !temporarilyHide && !showOverlay
        }
    }

    /**
     * Updates the `barcodeState` to the expired state if the barcode is already expired.
     */
    fun updateExpiryState() {
        (barcodeState as? BarcodeStateLoaded)?.let { barcodeState ->
            if (paymentState == null) {
                // Expiry is checked only while no payment is shown. Once expired, showOverlay
                // becomes false only for a BLOCKER overlay.
                val timePassed = barcodeState.date
                if (this.isExpired(timePassed)) {
                    this.barcodeState = BarcodeStateExpired
                    this.showOverlay = card?.overlay?.type != BCOverlayType.BLOCKER
                }
            }
        }
    }

    /**
     * Evaluates if a barcode date would be expired right now by comparing it with now.
     * The `barcodeTimeToLive` parameter (in minutes) can be used to adjust the barcode expiration time.
     */
    private fun isExpired(date: Date, barcodeTimeToLive: Int = 4): Boolean {
        // The default of 4 minutes is 4 * 60 * 1000 = 240,000 ms, so a barcode loaded 240,000 ms
        // ago or more is expired.
        return Date().time - date.time >= barcodeTimeToLive * 60 * 1000 // Minutes to milliseconds
    }
}
