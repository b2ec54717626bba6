package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import o9.a
import q7.b
import q7.c

/**
 * isTransparent is read only when PinView binds, so later changes have no effect.
 */
internal abstract class PinViewModel(val isTransparent: Boolean) {

  abstract val numberPadViewModel: NumberPadViewModel

  val buttonAction = c.Q<Unit>()

  val buttonShowPinInfoAction = c.Q<Unit>()

  val onSettingsButtonClicked = c.Q<Unit>()

  /**
   * These are the initial values until a subclass pushes new ones.
   */
  val title = b.R(R.string.bcui_pinview_setupPin)

  val titleColor = b.R(R.color.privatra_blue)

  val buttonText = b.R(R.string.bcui_numberpad_digits4)

  val buttonVisibility = b.R(true)

  val buttonTextButtonVisibility = b.R(false)

  val buttonShowPinInfoVisibility = b.R(true)

  val success = c.Q<ByteArray>()

  internal val disposables = a()

  /**
   * Called from PinView.onDetachedFromWindow.
   */
  fun dispose() {
    disposables.dispose()
  }
}
