/*
 * Drives a confirm screen for a payment. Page 0 publishes the CONFIRM page with the merchant name,
 * and a button click moves the screen to the CONFIRMED page with the confirmed text and the white
 * icon. Every update is pushed into the relays inherited from PaymentOverlayPaymentViewModel.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import android.content.Context
import androidx.annotation.ColorRes
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay3.BehaviorRelay

internal class PaymentOverlayConfirmViewModel(context: Context, paymentModel: PaymentModel) : PaymentOverlayPaymentViewModel(paymentModel) {

    @ColorRes
    override val backgroundColor: Int = R.color.privatra_blue_ignore_mode

    // 0 shows the confirm page, any higher value the confirmed page
    private val pageRelay: BehaviorRelay<Int> = BehaviorRelay.createDefault(0)

    init {
        buttonText.accept(context.getString(R.string.bcui_paymentoverlay_confirmButton))
        // Because clicks always push 1, distinctUntilChanged lets only the first click through.
        // The else branch, including confirmedAction, therefore runs at most once per instance.
        disposables.add(pageRelay.distinctUntilChanged().subscribeIO {
            if (it == 0) {
                pageType.accept(PageType.CONFIRM)
                message.accept(paymentModel.merchant)
            } else {
                // If the model has no confirmedAction, the page still changes to CONFIRMED.
                paymentModel.confirmedAction?.invoke()

                pageType.accept(PageType.CONFIRMED)
                message.accept(context.getString(R.string.bcui_paymentoverlay_confirmed))
                icon.accept(R.drawable.bcui_ic_privatra_white)
            }
        })

        // Each click sets the page value to 1, so the first click from 0 shows the confirmed
        // page.
        disposables.add(onButtonClicked.subscribeIO { pageRelay.accept(1) })
    }
}
