/*
 * Shows a PIN entry pad, with its digit, clear and biometrics buttons and a row of round indicator
 * bubbles, and keeps it in step with a NumberPadViewModel. Assigning viewModel binds each button
 * model to its MaterialButton and subscribes to the model's relays: numberOfDots rebuilds the
 * bubble row, pin refills the leading bubbles and shake plays a shake animation. All subscriptions
 * go into one CompositeDisposable, which is disposed, together with the view model, when the view
 * leaves the window. The transparent-background setting from SettingsRepository picks the bubble
 * drawables and the button tint.
 */
package at.privatra.sdk.ui.features.pin

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.databinding.BcuiViewNumberPadBinding
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.presentation.extensions.setBackgroundTintRes
import at.privatra.sdk.ui.presentation.extensions.setInvertedBooleanVisibility
import at.privatra.sdk.ui.utils.rx.subscribeMain
import com.google.android.material.button.MaterialButton
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.inject

class NumberPad @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr), KoinComponent {

    private val binding = BcuiViewNumberPadBinding.inflate(LayoutInflater.from(context), this, true)
    private val disposables = CompositeDisposable()
    private val settingsRepository: SettingsRepository by inject()

    /**
     * Each non-null assignment binds the whole pad again, so a model should be set once, after
     * inflation.
     */
    var viewModel: NumberPadViewModel? = null
        set(value) {
            field = value
            value?.bindViewModel()
        }

    private fun NumberPadViewModel.bindViewModel() {
        bindButton(binding.button0, button0)
        bindButton(binding.button1, button1)
        bindButton(binding.button2, button2)
        bindButton(binding.button3, button3)
        bindButton(binding.button4, button4)
        bindButton(binding.button5, button5)
        bindButton(binding.button6, button6)
        bindButton(binding.button7, button7)
        bindButton(binding.button8, button8)
        bindButton(binding.button9, button9)
        bindButton(binding.buttonClear, buttonClear)
        bindButton(binding.buttonBiometrics, buttonBiometrics)

        // One empty bubble per expected PIN digit
        disposables.add(numberOfDots.subscribeMain { dots ->
            binding.bubblesView.removeAllViews()
            // An emission of 0 leaves the row empty, because the views are removed first and
            // repeat runs zero times.
            repeat(dots) {
                val bubble = ImageView(context).apply {
                    val size = context.dpToPx(16)
                    val margin = context.dpToPx(8)
                    layoutParams = LinearLayout.LayoutParams(size, size).also {
                        it.setMargins(margin, 0, margin, 0)
                    }
                    setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            if (settingsRepository.config.enableTransparentBackground)
                                R.drawable.bcui_shape_round_transparent
                            else
                                R.drawable.bcui_shape_round,
                        ),
                    )
                }
                binding.bubblesView.addView(bubble)
            }
        })

        // Fill the leading bubbles according to the number of entered digits
        disposables.add(pin.subscribeMain {
            // The fill count comes from the model's current digit count, not from the emitted byte
            // array. With 4 bubbles and 2 digits entered, bubbles 0 and 1 are filled and bubbles 2
            // and 3 get the empty shape.
            val pinLength = numberOfFilledDots
            for (i in 0 until binding.bubblesView.childCount) {
                // Children that are not ImageViews are skipped, so only the bubbles created above
                // are redrawn.
                val view = binding.bubblesView.getChildAt(i) as? ImageView ?: continue
                view.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        if (i < pinLength) {
                            R.drawable.bcui_shape_round_filled
                        } else {
                            if (settingsRepository.config.enableTransparentBackground)
                                R.drawable.bcui_shape_round_transparent
                            else
                                R.drawable.bcui_shape_round
                        },
                    ),
                )
            }
        })

        disposables.add(shake.subscribeMain {
            // Callers trigger this by pushing into the model's shake relay; nothing in the view
            // model emits it.
            binding.bubblesView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.bcui_anim_shake))
        })
    }

    /**
     * Text and icon are set only when the model supplies them, so digit buttons keep their icon
     * from the layout and the icon buttons keep their text from the layout. The tint is changed
     * only when the transparent background is enabled; otherwise the layout's tint stays.
     */
    private fun bindButton(button: MaterialButton, model: CircleButtonModel) {
        model.title?.also { button.text = it }
        model.iconRes?.also { button.setIconResource(it) }
        button.setOnClickListener { model.onButtonClick(it) }
        disposables.add(
            model.isHidden.subscribeMain {
                // A null isHidden counts as false and is passed to setInvertedBooleanVisibility.
                button.setInvertedBooleanVisibility(it ?: false)
            },
        )
        if (settingsRepository.config.enableTransparentBackground) {
            button.setBackgroundTintRes(R.color.bcui_color_selector_button_inverse_transparent)
        }
    }

    override fun onDetachedFromWindow() {
        // The view owns the model's lifetime: detaching also disposes the model's internal
        // subscriptions.
        viewModel?.dispose()
        disposables.dispose()
        super.onDetachedFromWindow()
    }

    /**
     * The clicked view is ignored, and a button with no action does nothing.
     */
    private fun CircleButtonModel.onButtonClick(v: View) {
        action?.invoke()
    }
}
