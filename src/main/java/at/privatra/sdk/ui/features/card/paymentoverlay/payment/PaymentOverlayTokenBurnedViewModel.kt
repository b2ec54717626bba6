/*
 * Runs the token-burned overlay as a two-stage version of the success flow. Index 0 shows the
 * token-burned footer and advances after 2 seconds or on a next click. Any higher index shows the
 * reload message with no timer. The reload button posts the same reload-barcode event through
 * NotificationRepository.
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
import java.util.TimerTask

import org.koin.core.component.inject

import com.jakewharton.rxrelay3.BehaviorRelay

internal class PaymentOverlayTokenBurnedViewModel(
    context: Context,
    paymentModel: PaymentModel
) : PaymentOverlayPaymentViewModel(paymentModel) {
    private val notificationRepositoryLazy = inject<NotificationRepository>()
    private val notificationRepository by notificationRepositoryLazy

    @ColorRes
    override val backgroundColor = R.color.privatra_blue_ignore_mode
    /**
     * The index always starts at 0, so the footer page is always shown first.
     */
    private val page = BehaviorRelay.createDefault(0)
    /**
     * This timer is replaced rather than reused, because a cancelled java.util.Timer cannot
     * schedule again.
     */
    private var timer = Timer()

    init {
        buttonText.accept(context.getCustomString(R.string.bcui_paymentoverlay_successReloadButton))
        icon.accept(R.drawable.bcui_ic_success)

        disposables.add(onNextClicked.subscribeIO {
            advancePage()
        })

        // Only index changes pass through. Since the timer is armed only at index 0, it runs at
        // most once per view model.
        disposables.add(page.distinctUntilChanged().subscribeIO {
            when (it) {
                0 -> {
                    timer.cancel()
                    timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            advancePage()
                        }
                    }, 2000)
                    pageType.accept(PageType.AMOUNT)
                    message.accept(context.getString(R.string.bcui_paymentoverlay_tokenBurnedFooter))
                }
                else -> {
                    pageType.accept(PageType.RELOAD)
                    message.accept(context.getCustomString(R.string.bcui_paymentoverlay_tokenBurnedReloadMsg))
                }
            }
        })

        disposables.add(onButtonClicked.subscribeIO {
            notificationRepository.post(BCUiCardViewEventOnReloadBarcode)
        })
    }

    /**
     * Cancelling first stops an early tap and the pending 2-second task from both incrementing the
     * index.
     */
    private fun advancePage() {
        timer.cancel()
        page.accept((page.value ?: 0) + 1)
    }
}
