/*
 * Checks a PIN through pinRepository.unlock inside runWithProgress and routes a true result by the
 * view model's isChangingPin flag. A false result does nothing, and no exception is caught here.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.utils.coroutines.runWithProgress
import kotlinx.coroutines.CoroutineScope

internal class UnlockCoroutine(
    private val viewModel: BCUiPinViewModel,
    private val pinCode: ByteArray
) {

    suspend fun execute(scope: CoroutineScope) {
        scope.runWithProgress(viewModel.progressService?.progressVisible) {
            val unlocked = viewModel.pinRepository.unlock(
                pinCode,
                viewModel.isChangingPin,
                viewModel.isSecondaryFlow
            )
            if (unlocked) {
                if (viewModel.isChangingPin) {
                    // When changing the PIN, the verified PIN is kept in lastPinCode and the view
                    // moves to pinSetupViewModel; otherwise lastPinCode is cleared before the
                    // verified event.
                    viewModel.lastPinCode = pinCode
                    viewModel.getPinViewModel().accept(viewModel.pinSetupViewModel)
                } else {
                    viewModel.lastPinCode = null
                    viewModel.notificationRepository.post(
                            BCUiPinViewEventOnPinVerified
                    )
                }
            }
        }
    }
}
