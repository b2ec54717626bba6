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
                // The two notifications are posted only if setupPin returns; any exception skips
                // both and goes to handleError instead.
                viewModel.pinRepository.setupPin(pin = pinCode, confirm = confirm)
                // The PIN-created event is posted before the tracking event.
                viewModel.notificationRepository.post(
                    notification = BCUiPinViewEventOnPinCreated
                )
                viewModel.notificationRepository.post(
                    notification = BCUiTrackingEventOnWalletGenerated
                )
            } catch (e: Exception) {
                viewModel.handleError(error = e)
            }
        }
    }
}
