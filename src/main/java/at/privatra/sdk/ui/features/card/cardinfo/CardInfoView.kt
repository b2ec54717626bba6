/*
 * Shows a message and one button taken from a CardInfoViewModel, and refreshes both texts and the
 * click handler each time a model is assigned.
 */
package at.privatra.sdk.ui.features.card.cardinfo

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import at.privatra.sdk.ui.databinding.BcuiViewCardInfoBinding

internal class CardInfoView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    style: Int = 0
) : ConstraintLayout(context, attributeSet, style) {
    private val binding = BcuiViewCardInfoBinding.inflate(LayoutInflater.from(context), this, true)

    var viewModel: CardInfoViewModel? = null
        set(value) {
            field = value
            updateContent()
        }

    private fun updateContent() {
        binding.message.text = viewModel?.message
        binding.button.text = viewModel?.buttonTitle
        // The listener reads viewModel only when clicked, so it uses whichever model is current
        // then, and does nothing if the model or its buttonAction is null.
        binding.button.setOnClickListener {
            viewModel?.buttonAction?.invoke()
        }
    }
}
