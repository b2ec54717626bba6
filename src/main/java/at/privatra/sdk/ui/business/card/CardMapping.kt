/*
 * Maps a card's model to a list cell model by picking exactly one display state. The choice runs
 * top-down: the card lifecycle state first, then the barcode load state for active or preview
 * cards, then an optional overlay, then any pending payment state, and only when none of those
 * apply, the live barcode. Every payment state becomes a payment overlay view model built from the
 * same context, with the shared overlay model cast to the concrete type that view model needs. A
 * helper builds the onboarding continuation URL used for cards that are still onboarding.
 */
package at.privatra.sdk.ui.business.card

import android.content.Context
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCCardState
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BarcodeStateError
import at.privatra.sdk.ui.business.models.BarcodeStateExpired
import at.privatra.sdk.ui.business.models.BarcodeStateLoaded
import at.privatra.sdk.ui.business.models.BarcodeStateLoading
import at.privatra.sdk.ui.business.models.BarcodeStateNotLoaded
import at.privatra.sdk.ui.business.models.CardCellModel
import at.privatra.sdk.ui.business.models.CardModel
import at.privatra.sdk.ui.business.models.CardStateActiveBarcode
import at.privatra.sdk.ui.business.models.CardStateBarcodeExpired
import at.privatra.sdk.ui.business.models.CardStateDefault
import at.privatra.sdk.ui.business.models.CardStateError
import at.privatra.sdk.ui.business.models.CardStateOnboarding
import at.privatra.sdk.ui.business.models.CardStateOverlay
import at.privatra.sdk.ui.business.models.CardStatePayment
import at.privatra.sdk.ui.business.models.CardStateSuspended
import at.privatra.sdk.ui.business.models.CardStateWaiting
import at.privatra.sdk.ui.business.models.PaymentMessageModel
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.models.PaymentStateCancelled
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.business.models.PaymentStateError
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenCancelled
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenRevoked
import at.privatra.sdk.ui.business.models.PaymentStateMessage
import at.privatra.sdk.ui.business.models.PaymentStateSuccess
import at.privatra.sdk.ui.business.models.PaymentStateTokenBurned
import at.privatra.sdk.ui.features.card.cardoverlay.CardOverlayViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.message.PaymentOverlayMessageViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayConfirmMerchantTokenViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayConfirmViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayErrorViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayMerchantTokenRevokedViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlaySuccessViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayTokenBurnedViewModel
import at.privatra.sdk.ui.presentation.extensions.getCustomString

/**
 * index and isDefaultCard only affect the fallback default state at the end; every other branch
 * ignores them.
 */
@Suppress("LongMethod")
internal fun CardModel.toCardCellModel(
    context: Context,
    index: Int = 0,
    isDefaultCard: Boolean = false
): CardCellModel {
    // A null card gives a null state, which matches none of the named cases and so falls to the
    // else branch, yielding the default state rather than failing.
    val cardState = when (val cardState = card?.state) {
        BCCardState.ACTIVE, BCCardState.PREVIEW -> {
            // Binding barcodeState to a local value lets the BarcodeStateLoaded branch smart-cast
            // it, so its barcode can be read without a cast.
            when (val barcodeState = barcodeState) {
                // Loading maps to the same waiting state as not loaded below, so the cell cannot
                // tell the two apart.
                BarcodeStateLoading -> {
                    CardStateWaiting
                }
                is BarcodeStateLoaded -> {
                    // The overlay wins over any payment state and over the barcode, but only when
                    // showOverlay is set and the card carries an overlay; if either is missing,
                    // control falls through to payment handling.
                    val overlay = card?.overlay
                    if (showOverlay && overlay != null) {
                        CardStateOverlay(
                            CardOverlayViewModel(
                                overlay = overlay
                            )
                        )
                    } else {
                        // Each payment state picks its own overlay view model. The casts require
                        // paymentOverlayModel to be a PaymentModel for every state except
                        // PaymentStateMessage, which needs a PaymentMessageModel; any other type
                        // throws ClassCastException.
                        when (val payState = paymentState) {
                            is PaymentStateConfirm -> {
                                CardStatePayment(
                                    PaymentOverlayConfirmViewModel(
                                        context = context,
                                        paymentModel = payState.paymentOverlayModel as PaymentModel
                                    )
                                )
                            }
                            is PaymentStateMerchantTokenConfirm -> {
                                // Passes the state's confirmMessage; the merchant-token cancelled
                                // case further down reuses this view model with shouldAutoConfirm
                                // set instead.
                                CardStatePayment(
                                    PaymentOverlayConfirmMerchantTokenViewModel(
                                        context = context,
                                        paymentModel = payState.paymentOverlayModel as PaymentModel,
                                        confirmMessage = payState.confirmMessage
                                    )
                                )
                            }
                            is PaymentStateSuccess -> {
                                // isMerchantTokenState feeds reload here but showMerchant in the
                                // error case, so the same flag drives different behaviour per view
                                // model.
                                CardStatePayment(
                                    PaymentOverlaySuccessViewModel(
                                        context = context,
                                        paymentModel = payState.paymentOverlayModel as PaymentModel,
                                        reload = payState.isMerchantTokenState
                                    )
                                )
                            }
                            is PaymentStateError -> {
                                CardStatePayment(
                                    PaymentOverlayErrorViewModel(
                                        context = context,
                                        paymentModel = payState.paymentOverlayModel as PaymentModel,
                                        showMerchant = payState.isMerchantTokenState
                                    )
                                )
                            }
                            is PaymentStateCancelled -> {
                                // Cancelled reuses the error view model and differs only by
                                // isCancelled = true.
                                CardStatePayment(
                                    PaymentOverlayErrorViewModel(
                                        context = context,
                                        paymentModel = payState.paymentOverlayModel as PaymentModel,
                                        isCancelled = true
                                    )
                                )
                            }
                            is PaymentStateMerchantTokenCancelled -> {
                                CardStatePayment(
                                    PaymentOverlayConfirmMerchantTokenViewModel(
                                        context = context,
                                        paymentModel = payState.paymentOverlayModel as PaymentModel,
                                        shouldAutoConfirm = true
                                    )
                                )
                            }
                            is PaymentStateMerchantTokenRevoked -> {
                                CardStatePayment(
                                    PaymentOverlayMerchantTokenRevokedViewModel(
                                        context = context,
                                        paymentModel = payState.paymentOverlayModel as PaymentModel
                                    )
                                )
                            }
                            is PaymentStateMessage -> {
                                // The only payment overlay built without a context, and the only
                                // one that takes a PaymentMessageModel.
                                CardStatePayment(
                                    PaymentOverlayMessageViewModel(
                                        paymentMessageModel = payState.paymentOverlayModel as PaymentMessageModel
                                    )
                                )
                            }
                            is PaymentStateTokenBurned -> {
                                CardStatePayment(
                                    PaymentOverlayTokenBurnedViewModel(
                                        context = context,
                                        paymentModel = payState.paymentOverlayModel as PaymentModel
                                    )
                                )
                            }
                            // With no pending payment, the live barcode is shown. onlineLongCode
                            // must be non-null for a loaded barcode, because the !! below throws
                            // NullPointerException otherwise.
                            null -> {
                                val onlineCode = barcodeState.barcode.onlineLongCode
                                val shortCode = barcodeState.barcode.shortCode
                                CardStateActiveBarcode(
                                    longCode = onlineCode!!,
                                    shortCode = shortCode,
                                    barcodeColor = card?.barcodeColor,
                                    // The logo is shown unless the card explicitly disables it
                                    showPrivatraLogo = card?.isShowPrivatraLogo ?: true
                                )
                            }
                        }
                    }
                }
                // Not loaded shows the same waiting state as loading.
                BarcodeStateNotLoaded -> {
                    CardStateWaiting
                }
                // An expired barcode still honours the overlay, using the same condition as the
                // loaded case, but ignores payment state entirely.
                BarcodeStateExpired -> {
                    val overlay = card?.overlay
                    if (showOverlay && overlay != null) {
                        CardStateOverlay(
                            CardOverlayViewModel(
                                overlay = overlay
                            )
                        )
                    } else {
                        CardStateBarcodeExpired
                    }
                }
                BarcodeStateError -> {
                    // No cause is available from the barcode state, so a new Exception with a
                    // fixed message is wrapped into the error state.
                    CardStateError(Exception("Failed loading barcodes."))
                }
            }
        }
        BCCardState.ONBOARDING -> {
            // card is non-null here because its state matched; the onboarding state carries the
            // continuation URL built by the helper below.
            CardStateOnboarding(card!!.getContinueOnboardingUrl())
        }
        BCCardState.SUSPENDED -> {
            // The suspended state carries text resolved through the custom string lookup for the
            // suspended-help resource.
            val suspendedText = context.getCustomString(
                resId = R.string.bcui_static_url_suspendedHelp
            )
            CardStateSuspended(suspendedText)
        }
        else -> {
            // This is the fallback for a null card and any other lifecycle state. The first flag
            // is true only for index at most 1, so indexes 0 and 1 give true and 2 gives false;
            // negative indexes also give true.
            CardStateDefault(index <= 1, isDefaultCard)
        }
    }
    return CardCellModel(state = cardState)
}

fun BCCard.getContinueOnboardingUrl(): String {
    // The flag is appended with &, so the portal URL is expected to carry a query part already;
    // for example, a URL ending in ?id=5 becomes ?id=5&uses_new_url_scheme=1.
    return "${onboardingPortalUrl}&uses_new_url_scheme=1"
}
