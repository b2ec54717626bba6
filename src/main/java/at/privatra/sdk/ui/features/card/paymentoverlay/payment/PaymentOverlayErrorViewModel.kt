/*
 * Runs the error state of the payment overlay in two stages. Page 0 shows the merchant, a
 * cancellation note or the payment error. A 2-second timeout or a tap through onNextClicked then
 * moves it to a reload page. The pageRequests counter drives what pageType and message emit, and a
 * button click posts the barcode reload event through the notification repository.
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

internal class PaymentOverlayErrorViewModel(
    context: Context,
    paymentModel: PaymentModel,
    isCancelled: Boolean = false,
    showMerchant: Boolean = false
) : PaymentOverlayPaymentViewModel(paymentModel) {

    private val notificationRepository: NotificationRepository by inject()

    @ColorRes
    override val backgroundColor: Int = R.color.privatra_light_red

    /**
     * Starts at 0 and only grows through incrementPage, so distinctUntilChanged lets page 0
     * through once.
     */
    private val pageRequests: BehaviorRelay<Int> = BehaviorRelay.createDefault(0)
    private val timer = Timer()

    init {
        buttonText.accept(context.getCustomString(R.string.bcui_paymentoverlay_errorReloadButton))
        icon.accept(R.drawable.bcui_ic_error)

        disposables.add(onNextClicked.subscribeIO { incrementPage() })
        // Page 0 shows the error, any later page offers a reload; a timeout or tap moves on.
        disposables.add(
            pageRequests
                .distinctUntilChanged()
                .subscribeIO { page ->
                    when (page) {
                        0 -> {
                            // After 2000 ms the timer thread calls incrementPage. If a tap has
                            // already cancelled the timer, this task never runs.
                            timer.schedule(2000) { incrementPage() }
                            pageType.accept(PageType.AMOUNT)
                            message.accept(
                                when {
                                    // Priority order: showMerchant beats isCancelled, and the
                                    // payment error is used only when both are false, falling back
                                    // to the generic error text when it is null.
                                    showMerchant -> paymentModel.merchant
                                    isCancelled -> context.getString(R.string.bcui_paymentoverlay_cancelled)
                                    else -> paymentModel.error ?: context.getString(R.string.bcui_paymentoverlay_error)
                                }
                            )
                        }
                        else -> {
                            pageType.accept(PageType.RELOAD)
                            message.accept(
                                if (isCancelled) {
                                    context.getCustomString(R.string.bcui_paymentoverlay_cancelledReload)
                                } else {
                                    context.getCustomString(R.string.bcui_paymentoverlay_errorReload)
                                }
                            )
                        }
                    }
                }
        )

        disposables.add(onButtonClicked.subscribeIO { notificationRepository.post(BCUiCardViewEventOnReloadBarcode) })
    }

    internal fun incrementPage() {
        // A cancelled java.util.Timer takes no new tasks; that holds here because page 0 is only
        // reached once.
        timer.cancel()
        // For example, 0 becomes 1 and shows the reload page; a later tap sends 2, which is a new
        // value and runs the reload branch again.
        pageRequests.accept((pageRequests.value ?: 0) + 1)
    }

    companion object
}
