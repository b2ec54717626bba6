/*
 * Changes the PIN from the previously verified one to the new one while a progress indicator is
 * shown. On success it clears the stored old PIN and shows a confirmation dialog whose close
 * action posts a pin-changed event. A false result switches the pin view model to
 * pinSetupViewModel and makes the view visible. Any exception goes to handleError.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.utils.coroutines.runWithProgress
import kotlinx.coroutines.coroutineScope

internal suspend fun BCUiPinViewModel.ChangePinCodeContinuation(
  pinCode: ByteArray
) {
  coroutineScope {
    runWithProgress(progressService?.progressVisible) {
        try {
          // If lastPinCode is null, the IllegalStateException is caught below and routed to
          // handleError, so no change is attempted without a prior verification.
          val result = pinRepository.changePin(
            lastPinCode ?: throw IllegalStateException(
              "Change pin code failed: Old pin code was not verified."
            ),
                        pinCode
                    )
                    if (result) {
                        // The old PIN is cleared only on success, so a later change has to verify
                        // the old PIN again.
                        lastPinCode = null
                        messageRequestImpl.raise(DialogRequest(
                            BCUiDialogModel(
                                iconRes = R.drawable.bcui_ic_success,
                                iconTintColorRes = R.color.privatra_blue,
                                title = application.getString(R.string.bcui_pinview_dialog_pinChangedSuccess_title),
                                message = null,
                                actions = listOf(BCUiDialogModel.ActionModel(
                                    title = application.getString(R.string.bcui_button_close),
                                    type = BCUiDialogModel.ActionModel.Type.PRIMARY
                                ).apply {
                                    action = { notificationRepository.post(BCUiPinViewEventOnPinChanged) }
                                })
                            )
                        ))
                    } else {
                        getPinViewModel().accept(pinSetupViewModel)
                        getVisibility().accept(true)
                    }
                } catch (exception: Exception) {
                    handleError(exception)
                }
    }
  }
}
