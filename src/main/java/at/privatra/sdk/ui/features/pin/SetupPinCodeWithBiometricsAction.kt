package at.privatra.sdk.ui.features.pin

/**
 * Zero-argument callback that starts PIN setup with biometrics turned on.
 */
internal class SetupPinCodeWithBiometricsAction(
    private val viewModel: BCUiPinViewModel,
    private val pinCode: ByteArray
) : () -> Unit {
    override fun invoke() {
        viewModel.setupPinCode(pinCode = pinCode, useBiometrics = true)
    }
}
