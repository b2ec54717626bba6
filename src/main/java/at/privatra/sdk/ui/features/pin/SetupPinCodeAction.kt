/*
 * Calls setupPinCode on the view model with the captured PIN and false.
 */
package at.privatra.sdk.ui.features.pin

internal class SetupPinCodeAction(
  private val viewModel: BCUiPinViewModel,
  private val pinCode: ByteArray,
) : () -> Unit {
  override fun invoke() {
    viewModel.setupPinCode(pinCode, false)
  }

}
