/*
 * Base state for a PIN screen. PublishRelays carry taps and entered PINs as events only.
 * BehaviorRelays hold the title, color, button text and visibility with defaults that each new
 * subscriber receives at once. Subclasses supply the number pad model.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.disposables.CompositeDisposable

internal abstract class PinViewModel(val isTransparent: Boolean) {

  abstract val numberPadViewModel: NumberPadViewModel

  val buttonAction = PublishRelay.create<Unit>()

  val buttonShowPinInfoAction = PublishRelay.create<Unit>()

  val onSettingsButtonClicked = PublishRelay.create<Unit>()

  val title = BehaviorRelay.createDefault(R.string.bcui_pinview_setupPin)

  val titleColor = BehaviorRelay.createDefault(R.color.privatra_blue)

  val buttonText = BehaviorRelay.createDefault(R.string.bcui_numberpad_digits4)

  val buttonVisibility = BehaviorRelay.createDefault(true)

  val buttonTextButtonVisibility = BehaviorRelay.createDefault(false)

  val buttonShowPinInfoVisibility = BehaviorRelay.createDefault(true)

  val success = PublishRelay.create<ByteArray>()

  /**
   * Disposed by dispose, which PinView calls on detach.
   */
  internal val disposables = CompositeDisposable()

  fun dispose() {
    disposables.dispose()
  }
}
