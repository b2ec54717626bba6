/*
 * Runs the success overlay as a sequence of pages indexed by the page relay. Index 0 shows the
 * success text and index 1 shows the merchant, each for 2 seconds before a timer advances it. Any
 * index from 2 up shows the reload prompt, which has no timer. A next click advances at once, and
 * the reload button posts a reload-barcode event. With reload set to true the sequence starts at
 * the merchant page, so the success text is skipped.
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

internal class PaymentOverlaySuccessViewModel(
    context: Context,
    paymentModel: PaymentModel,
    reload: Boolean = false
) : PaymentOverlayPaymentViewModel(paymentModel) {
    private val notificationRepositoryLazy = inject<NotificationRepository>()
    private val notificationRepository by notificationRepositoryLazy

    /**
     * Example: reload=false goes 0, then 1 after 2 s, then 2 after another 2 s.
     */
    private val page = BehaviorRelay.createDefault(if (reload) 1 else 0)
    @ColorRes
    override val backgroundColor = R.color.privatra_light_green
    /**
     * Only one pending auto-advance is kept. Each timed page cancels it and schedules on a fresh
     * Timer, because a cancelled java.util.Timer rejects new tasks.
     */
    private var timer = Timer()

    init {
        buttonText.accept(context.getCustomString(R.string.bcui_paymentoverlay_successReloadButton))
        icon.accept(R.drawable.bcui_ic_success)

        disposables.add(onNextClicked.subscribeIO {
            advancePage()
        })

        // distinctUntilChanged makes the when block react only to a real index change, so a page's
        // timer is not restarted by the same value.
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
                    message.accept(context.getString(R.string.bcui_paymentoverlay_success))
                }
                1 -> {
                    timer.cancel()
                    timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            advancePage()
                        }
                    }, 2000)
                    pageType.accept(PageType.AMOUNT)
                    message.accept(paymentModel.merchant)
                }
                else -> {
                    pageType.accept(PageType.RELOAD)
                    message.accept(context.getCustomString(R.string.bcui_paymentoverlay_successReload))
                }
            }
        })

        disposables.add(onButtonClicked.subscribeIO {
            notificationRepository.post(BCUiCardViewEventOnReloadBarcode)
        })
    }

    /**
     * The timer is cancelled before the increment, so a tap at 1 s on page 0 moves to page 1
     * without the pending task also firing and skipping straight to page 2.
     */
    private fun advancePage() {
        timer.cancel()
        page.accept((page.value ?: 0) + 1)
    }
}
