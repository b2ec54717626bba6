/*
 * Renders a PaymentOverlayMessageViewModel: a background colour, header and footer text, and
 * either a loading fragment or an icon. All of the work happens in the viewModel setter, so
 * nothing is drawn until a model is assigned. Assigning null stores it but leaves the previous
 * content on screen.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.message

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiViewPaymentOverlayMessageBinding
import at.privatra.sdk.ui.presentation.extensions.getFragmentManager
import at.privatra.sdk.ui.presentation.extensions.setBackgroundColorRes
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibilityInvisible
import at.privatra.sdk.ui.presentation.extensions.setEqualTextSize

internal class PaymentOverlayMessageView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

    private val binding = BcuiViewPaymentOverlayMessageBinding.inflate(LayoutInflater.from(context), this, true)

    var viewModel: PaymentOverlayMessageViewModel? = null
        set(value) {
            field = value
            value?.let { vm ->
                binding.root.setBackgroundColorRes(vm.backgroundColor)
                binding.headerMessage.text = vm.headerMessage
                binding.footerMessage.text = vm.footerMessage

                binding.loadingContainer.setBooleanVisibility(vm.isProgressVisible)
                // The icon and the loading container are toggled in opposite directions. Only one
                // of them is visible at a time, and the icon uses the invisible variant rather
                // than the plain one.
                binding.icon.setBooleanVisibilityInvisible(vm.isProgressVisible.not())

                // This guard stops the same fragment instance from being added a second time when
                // the setter runs again with the same model. If getFragmentManager returns null,
                // no fragment is added and no error is raised.
                if (vm.loadingFragment.isAdded.not()) {
                    context.getFragmentManager()?.beginTransaction()
                        ?.replace(R.id.loadingContainer, vm.loadingFragment)
                        ?.commitAllowingStateLoss()
                }

                // This runs after both texts are set, so it sees the final header and footer
                // content.
                binding.headerMessage.setEqualTextSize(binding.footerMessage)
            }
        }
}
