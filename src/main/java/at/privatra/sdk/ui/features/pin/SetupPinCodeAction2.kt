package at.privatra.sdk.ui.features.pin

/**
 * Zero-argument callback that starts PIN setup with activation handling turned on.
 */
internal class SetupPinCodeAction2(
    private val viewModel: BCUiPinViewModel,
    private val pinCode: ByteArray
) : () -> Unit {
    override fun invoke() {
        viewModel.setupPinCode(pinCode = pinCode, useBiometrics = true)
    }
}
