/*
 * Drives a confirm screen for a payment through an internal page counter. Value 0 publishes the
 * CONFIRM page with the merchant as its message. Any value above 0 publishes the CONFIRMED page
 * with the white icon. With shouldAutoConfirm, the counter starts at 1, so the model opens on the
 * confirmed page with an empty message and never invokes confirmedAction.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import android.content.Context
import androidx.annotation.ColorRes
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay3.BehaviorRelay

internal class PaymentOverlayConfirmMerchantTokenViewModel(
    context: Context,
    paymentModel: PaymentModel,
    confirmMessage: String = context.getString(R.string.bcui_paymentoverlay_confirmButton),
    shouldAutoConfirm: Boolean = false
) : PaymentOverlayPaymentViewModel(paymentModel) {

    @ColorRes
    override val backgroundColor: Int = R.color.privatra_blue_ignore_mode

    // 0 shows the confirm page, any higher value the confirmed page
    private val pageRelay: BehaviorRelay<Int> = BehaviorRelay.createDefault(
        when {
            shouldAutoConfirm -> 1
            else -> 0
        }
    )

    init {
        buttonText.accept(confirmMessage)
        // distinctUntilChanged cannot stop repeats here, because each click produces a new value.
        // From 0, a first click gives 1 and a second click gives 2, so the else branch and
        // confirmedAction run on every click.
        disposables.add(pageRelay.distinctUntilChanged().subscribeIO {
            if (it == 0) {
                pageType.accept(PageType.CONFIRM)
                message.accept(paymentModel.merchant)
            } else {
                if (shouldAutoConfirm.not()) paymentModel.confirmedAction?.invoke()

                pageType.accept(PageType.CONFIRMED)
                message.accept(if (shouldAutoConfirm) "" else context.getString(R.string.bcui_paymentoverlay_confirmed))
                icon.accept(R.drawable.bcui_ic_privatra_white)
            }
        })

        // Clicks increment the counter instead of setting it. The ?: 0 fallback is never used in
        // practice, because the relay is created with a default value.
        disposables.add(onButtonClicked.subscribeIO { pageRelay.accept((pageRelay.value ?: 0) + 1) })
    }
}
