/*
 * Hosts two child views, one for a payment overlay and one for a message overlay, and shows only
 * the one that matches the runtime type of the assigned view model. Assigning viewModel binds it
 * at once, and attaching to a window binds it again. On detach the current model is disposed, but
 * the reference is kept.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import at.privatra.sdk.ui.databinding.BcuiViewPaymentOverlayBinding
import at.privatra.sdk.ui.features.card.paymentoverlay.message.PaymentOverlayMessageViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayPaymentViewModel
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility

internal class PaymentOverlayView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

    private val binding = BcuiViewPaymentOverlayBinding.inflate(LayoutInflater.from(context), this, true)

    var viewModel: PaymentOverlayViewModel? = null
        set(value) {
            field = value
            bindViewModel()
        }

    private fun bindViewModel() {
        // A null model changes nothing, so both children keep whatever model and visibility they
        // had before.
        viewModel?.let { vm ->
            val isPaymentOverlay = vm is PaymentOverlayPaymentViewModel
            // The when is not exhaustive, so a model of any other subtype reaches neither child
            // and both children end up hidden.
            when (vm) {
                is PaymentOverlayPaymentViewModel -> binding.paymentView.viewModel = vm
                is PaymentOverlayMessageViewModel -> binding.messageView.viewModel = vm
            }

            binding.paymentView.setBooleanVisibility(isPaymentOverlay)
            binding.messageView.setBooleanVisibility(vm is PaymentOverlayMessageViewModel)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bindViewModel()
    }

    override fun onDetachedFromWindow() {
        // The model is disposed before the framework detach runs, while the view is still
        // attached.
        viewModel?.dispose()
        super.onDetachedFromWindow()
    }
}
