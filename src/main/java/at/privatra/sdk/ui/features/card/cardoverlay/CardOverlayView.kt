/*
 * Renders a card overlay from a CardOverlayViewModel: title, message, colours, up to two buttons,
 * and a cap on message lines. bindOverlay copies each model value into the inflated binding and
 * sends button clicks back to the model's click handlers. It runs when a model is assigned and
 * again when the view is attached to a window, so a model set before attachment is shown after
 * attachment as well. On detach, the model's dispose is called and the view's own
 * CompositeDisposable is cleared.
 */
package at.privatra.sdk.ui.features.card.cardoverlay

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import at.privatra.sdk.ui.databinding.BcuiViewCardOverlayBinding
import at.privatra.sdk.ui.presentation.extensions.setBackgroundColorRes
import at.privatra.sdk.ui.presentation.extensions.setBackgroundTintRes
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.extensions.setStrokeColorRes
import at.privatra.sdk.ui.presentation.extensions.setTextColorRes
import kotlin.math.floor
import kotlin.math.min
import io.reactivex.rxjava3.disposables.CompositeDisposable

internal class CardOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val binding = BcuiViewCardOverlayBinding.inflate(LayoutInflater.from(context), this, true)
    private val disposables = CompositeDisposable()

    /**
     * Assigning a model binds it at once. Assigning null leaves the current texts, colours and
     * listeners as they are, because bindOverlay skips its model block when the model is null.
     */
    var viewModel: CardOverlayViewModel? = null
        set(value) {
            field = value
            bindOverlay()
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Rebinding here fills the views again with values read fresh from the model's computed
        // getters.
        bindOverlay()
    }

    override fun onDetachedFromWindow() {
        // The model is disposed, not just cleared, so any later additions to its
        // CompositeDisposable are disposed straight away.
        viewModel?.dispose()
        disposables.clear()
        super.onDetachedFromWindow()
    }

    private fun bindOverlay() {
        viewModel?.run {
            binding.overlayTitle.text = title
            binding.overlayMessage.text = message

            // textColor is a computed getter, so it is read once and applied to both texts to keep
            // them the same colour.
            val textColor = textColor
            binding.overlayTitle.setTextColorRes(textColor)
            binding.overlayMessage.setTextColorRes(textColor)

            val backgroundColor = backgroundColor
            binding.root.setBackgroundColorRes(backgroundColor)


            // numOfButtons counts non-null buttons, not visible ones. A present but hidden button
            // still counts, so the widths change only when exactly one button exists.
            if (numOfButtons == 1) {
                binding.overlayButtonPrimary.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
                binding.overlayButtonSecondary.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
            }

            binding.overlayButtonPrimary.setOnClickListener {
                onPrimaryButtonClicked()
            }
            binding.overlayButtonPrimary.setTextColorRes(primaryButtonTextColor)
            binding.overlayButtonPrimary.setBackgroundTintRes(primaryButtonBackgroundColor)
            binding.overlayButtonPrimary.text = primaryButtonTitle
            binding.overlayButtonPrimary.setBooleanVisibility(primaryButtonVisibility)

            binding.overlayButtonSecondary.setOnClickListener {
                onSecondaryButtonClicked()
            }
            // The secondary button uses one tint for both its text and its stroke, so the getter
            // is read once.
            val secondaryButtonTintColor = secondaryButtonTintColor
            binding.overlayButtonSecondary.setTextColorRes(secondaryButtonTintColor)
            binding.overlayButtonSecondary.setStrokeColorRes(secondaryButtonTintColor)
            binding.overlayButtonSecondary.text = secondaryButtonTitle
            binding.overlayButtonSecondary.setBooleanVisibility(secondaryButtonVisibility)
        }

        // Limit the message to the lines that fit into its height once the layout changed
        binding.overlayMessage.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            Handler().post {
                // The height check uses the layout bounds. The line count below uses the view's
                // height at the time the posted task runs.
                val newHeight = bottom - top
                val oldHeight = oldBottom - oldTop
                // The limit is set only on a relayout whose height changed and whose previous top
                // and bottom were both positive; the first layout, which has old bounds of zero,
                // is skipped.
                if (newHeight != oldHeight && oldBottom > 0 && oldTop > 0) {
                    // Lines are the height divided by the text size, rounded down and capped. For
                    // example, a height of 100 px with 20 px text gives 5 lines, and 60 px gives
                    // 3.
                    binding.overlayMessage.maxLines = min(
                        floor((
                            binding.overlayMessage.height /
                                binding.overlayMessage.textSize).toDouble()).toInt(),
                        MESSAGE_MAX_LINES
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Upper bound on message lines, however tall the message view gets.
         */
        private const val MESSAGE_MAX_LINES: Int = 5
    }
}
