/*
 * Runs a two-stage overlay for a revoked merchant token. Page 0 shows the merchant, and after a
 * 2-second timeout or a tap through onNextClicked a reload page with the revoked-token text
 * follows. The page counter in pageRequests sets pageType and message, and a button click posts
 * the barcode reload event.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import android.content.Context

import androidx.annotation.ColorRes

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnReloadBarcode
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.utils.rx.subscribeIO

import java.util.Timer

import kotlin.concurrent.schedule

import org.koin.core.component.inject

import com.jakewharton.rxrelay3.BehaviorRelay

internal class PaymentOverlayMerchantTokenRevokedViewModel(
    context: Context,
    paymentModel: PaymentModel
) : PaymentOverlayPaymentViewModel(paymentModel) {

    private val notificationRepository: NotificationRepository by inject()

    @ColorRes
    override val backgroundColor: Int = R.color.privatra_light_red

    private val pageRequests: BehaviorRelay<Int> = BehaviorRelay.createDefault(0)
    /**
     * Declared as var so page 0 can swap in a new Timer, because a cancelled java.util.Timer
     * rejects new tasks.
     */
    private var timer = Timer()

    init {
        buttonText.accept(context.getCustomString(R.string.bcui_merchantTokenRequest_revokedReloadButton))
        icon.accept(R.drawable.bcui_ic_error)

        disposables.add(onNextClicked.subscribeIO { incrementPage() })

        // Page 0 shows the merchant, any later page offers a reload; a timeout or tap moves on.
        disposables.add(
            pageRequests
                .distinctUntilChanged()
                .subscribeIO { page ->
                    when (page) {
                        0 -> {
                            // Cancelling the old timer before making a fresh one leaves at most
                            // one pending timeout.
                            timer.cancel()
                            timer = Timer()
                            timer.schedule(2000) { incrementPage() }
                            pageType.accept(PageType.AMOUNT)
                            message.accept(paymentModel.merchant)
                        }
                        else -> {
                            pageType.accept(PageType.RELOAD)
                            message.accept(context.getCustomString(R.string.bcui_merchantTokenRequest_revokedReload))
                        }
                    }
                }
        )

        disposables.add(onButtonClicked.subscribeIO { notificationRepository.post(BCUiCardViewEventOnReloadBarcode) })
    }

    internal fun incrementPage() {
        // Cancelling first stops a pending timeout from adding a second step after a tap; then the
        // page rises by one, e.g. 0 to 1 shows the reload page.
        timer.cancel()
        pageRequests.accept((pageRequests.value ?: 0) + 1)
    }

    companion object
}
