/*
 * Runs PIN setup inside runWithProgress with the view model's progress value, which is null when
 * there is no progressService, then posts a PIN-created event followed by a wallet-generated
 * tracking event.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnWalletGenerated
import at.privatra.sdk.ui.utils.coroutines.runWithProgress
import kotlinx.coroutines.CoroutineScope

internal class SetupPinCodeCoroutine(
    private val viewModel: BCUiPinViewModel,
    private val pinCode: ByteArray,
    private val confirm: Boolean
) {

    suspend fun execute(scope: CoroutineScope) {
        scope.runWithProgress(viewModel.progressService?.progressVisible) {
            try {
                // If setupPin throws, neither event is posted and the exception goes to
                // handleError instead.
                viewModel.pinRepository.setupPin(pinCode, confirm)
                viewModel.notificationRepository.post(
                    BCUiPinViewEventOnPinCreated
                )
                viewModel.notificationRepository.post(
                    BCUiTrackingEventOnWalletGenerated
                )
            } catch (e: Exception) {
                viewModel.handleError(e)
            }
        }
    }
}
