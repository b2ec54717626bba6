/*
 * A ConstraintLayout that shows the PIN entry screen and binds itself to a PinViewModel whenever
 * one is assigned. Binding connects the number pad model and forwards taps on the buttons and the
 * settings button as Unit events into the model's relays. It also subscribes on the main thread to
 * the model's visibility, text and color relays. Once, when the number pad is shorter than 250 dp,
 * it shrinks vertical margins. Detaching from the window disposes both the model and the view's
 * subscriptions.
 */
package at.privatra.sdk.ui.features.pin

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiViewPinBinding
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibilityInvisible
import at.privatra.sdk.ui.presentation.extensions.setVerticalMargins
import at.privatra.sdk.ui.presentation.extensions.setVerticalMarginsPx
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.rxjava3.disposables.CompositeDisposable

internal class PinView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {
  /**
   * Inflated with attachToParent true, so the layout's views become children of this PinView.
   */
  private val binding: BcuiViewPinBinding = BcuiViewPinBinding.inflate(
    LayoutInflater.from(context),
    this,
    true
  )

  /**
   * Holds the subscriptions made in bindViewModel; they are cleared on each rebinding and disposed
   * on detach.
   */
  private val disposables = CompositeDisposable()

  /**
   * Assigning a model rebinds at once; assigning null keeps the previous listeners and
   * subscriptions because bindViewModel returns early.
   */
  var viewModel: PinViewModel? = null
    set(value) {
      field = value
      bindViewModel()
    }

  init {
    // If a layout pass has already finished, the number pad height is known and can be checked
    // now; otherwise the check waits for the first layout change.
    if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
      // Below 250 dp the title loses its top margin, the pad, its inner numberPadView and the info
      // button get small margins, and both buttons lose their bottom margin.
      if (binding.numberPad.height < context.dpToPx(250)) {
        // adjust vertical margins if there is not enough room
        binding.title.setVerticalMarginsPx(topMargin = 0)
        binding.numberPad.setVerticalMargins(R.dimen.bcui_margin_small)
        binding.numberPad.findViewById<ConstraintLayout>(R.id.numberPadView)?.setVerticalMargins(
          R.dimen.bcui_margin_small
        )
        binding.buttonShowPinInfo.setVerticalMargins(R.dimen.bcui_margin_small)
        binding.button.setVerticalMarginsPx(bottomMargin = 0)
        binding.buttonTextButton.setVerticalMarginsPx(bottomMargin = 0)
      }
    } else {
      addOnLayoutChangeListener(object : OnLayoutChangeListener {
        override fun onLayoutChange(
          v: View,
          left: Int,
          top: Int,
          right: Int,
          bottom: Int,
          oldLeft: Int,
          oldTop: Int,
          oldRight: Int,
          oldBottom: Int,
        ) {
          // The listener removes itself before checking, so the adjustment runs only once even
          // though changing margins triggers further layouts.
          v.removeOnLayoutChangeListener(this)
          if (binding.numberPad.height < context.dpToPx(250)) {
            // adjust vertical margins if there is not enough room
            binding.title.setVerticalMarginsPx(topMargin = 0)
            binding.numberPad.setVerticalMargins(R.dimen.bcui_margin_small)
            binding.numberPad.findViewById<ConstraintLayout>(R.id.numberPadView)
              ?.setVerticalMargins(R.dimen.bcui_margin_small)
            binding.buttonShowPinInfo.setVerticalMargins(R.dimen.bcui_margin_small)
            binding.button.setVerticalMarginsPx(bottomMargin = 0)
            binding.buttonTextButton.setVerticalMarginsPx(bottomMargin = 0)
          }
        }
      })
    }
  }

  private fun bindViewModel() {
    val viewModel = viewModel ?: return
    // Clearing stops a replaced model from driving this view and leaves the CompositeDisposable
    // usable, unlike dispose.
    disposables.clear()

    binding.numberPad.viewModel = viewModel.numberPadViewModel
    binding.button.setOnClickListener { onButtonClick(viewModel, it) }
    binding.buttonTextButton.setOnClickListener { onButtonTextButtonClick(viewModel, it) }
    binding.buttonShowPinInfo.setOnClickListener { onButtonShowPinInfoClick(viewModel, it) }

    // These are BehaviorRelays, so each subscription applies the model's current state as soon as
    // it binds.
    disposables.add(viewModel.buttonVisibility.subscribeMain { buttonVisibility ->
      setButtonVisibility(buttonVisibility)
    })

    disposables.add(viewModel.buttonTextButtonVisibility.subscribeMain { showButtonTextButton ->
      setButtonTextButtonVisibility(showButtonTextButton)
    })

    disposables.add(viewModel.buttonShowPinInfoVisibility.subscribeMain { showButtonShowPinInfo ->
      onButtonShowPinInfoVisibilityChanged(showButtonShowPinInfo)
    })

    disposables.add(viewModel.buttonText.subscribeMain { buttonTextRes -> setButtonText(buttonTextRes) })

    disposables.add(viewModel.title.subscribeMain { titleRes -> setTitleText(titleRes) })
    disposables.add(viewModel.titleColor.subscribeMain { colorRes -> setTitleColor(colorRes) })

    binding.settingsButton.setOnClickListener { onSettingsButtonClick(viewModel, it) }

    if (viewModel.isTransparent) {
      binding.pinRootContainer.setBackgroundColor(Color.TRANSPARENT)
    }
  }

  private fun setButtonText(@StringRes buttonTextRes: Int) {
    // Both buttons get the same text; the visibility relays decide which of them shows.
    binding.button.text = context.getString(buttonTextRes)
    binding.buttonTextButton.text = context.getString(buttonTextRes)
  }

  /**
   * Disposing the model here ties its disposables to this view's window lifetime; a disposed
   * CompositeDisposable disposes anything added to it later.
   */
  override fun onDetachedFromWindow() {
    viewModel?.dispose()
    disposables.dispose()
    super.onDetachedFromWindow()
  }

  private fun setButtonVisibility(isVisible: Boolean) {
    binding.button.setBooleanVisibilityInvisible(isVisible)
  }

  private fun onButtonShowPinInfoVisibilityChanged(isVisible: Boolean) {
    binding.buttonShowPinInfo.setBooleanVisibility(isVisible)
  }

  private fun setButtonTextButtonVisibility(isVisible: Boolean) {
    binding.buttonTextButton.setBooleanVisibilityInvisible(isVisible)
  }

  private fun setTitleText(@StringRes titleRes: Int) {
    binding.title.text = context.getCustomString(
      titleRes,
      context.getCustomString(R.string.bcui_pinview_pin_placeholder)
    )
  }

  private fun setTitleColor(@ColorRes colorRes: Int) {
    binding.title.setTextColor(ContextCompat.getColor(context, colorRes))
  }

  private fun onButtonClick(viewModel: PinViewModel, view: View) {
    // Both buttons emit the same buttonAction event, so the model cannot tell which one was
    // pressed.
    viewModel.buttonAction.accept(Unit)
  }

  private fun onButtonTextButtonClick(viewModel: PinViewModel, view: View) {
    viewModel.buttonAction.accept(Unit)
  }

  private fun onButtonShowPinInfoClick(viewModel: PinViewModel, view: View) {
    viewModel.buttonShowPinInfoAction.accept(Unit)
  }

  private fun onSettingsButtonClick(viewModel: PinViewModel, view: View) {
    viewModel.onSettingsButtonClicked.accept(Unit)
  }

  companion object
}
