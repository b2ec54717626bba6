/*
 * Asks Android for the camera permission by raising a PermissionRequest and maps each of its four
 * results to an outcome. GRANTED calls the success callback and DENIED reports
 * BCUiCameraPermissionError. The other two results call neither callback directly but raise a
 * dialog through messageRequest. The rationale dialog's continue button carries a
 * CameraRetryAction holding this provider and both callbacks, while the permanently-denied
 * dialog's settings button carries a CameraAppSettingsAction holding only this provider.
 * requestCameraPermission is the public entry and delegates with the rationale flag set to true.
 */
package at.privatra.sdk.ui.features.provider

import android.Manifest
import android.content.Context

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiCameraPermissionError
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.presentation.extensions.getApplicationName
import at.privatra.sdk.ui.presentation.extensions.getCancelButton
import at.privatra.sdk.ui.presentation.extensions.getContinueButton
import at.privatra.sdk.ui.presentation.extensions.getSettingsButton
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest

/**
 * The context resolves every dialog string, and it supplies the application name that is formatted
 * into one title and one message below.
 */
internal class BCUiCameraProviderImpl(
    internal val context: Context,
    private val permissionRequest: ViewRequestImpl<PermissionRequest>,
    private val messageRequest: ViewRequestImpl<MessageRequest>,
) : BCUiCameraProvider {
    
    /**
     * showPermissionRationaleDialog is handed unchanged to the PermissionRequest. The trailing
     * lambda passed with it receives the result and branches on it, so nothing happens until that
     * result arrives.
     */
    internal fun requestPermission(showPermissionRationaleDialog: Boolean, onGranted: () -> Unit, onError: (BCUiError) -> Unit) {
        permissionRequest.raise(
            PermissionRequest(
                arrayOf(Manifest.permission.CAMERA),
                showPermissionRationaleDialog,
            ) { result ->
                when (result) {
                    PermissionRequest.PermissionResult.GRANTED -> {
                        onGranted.invoke()
                    }

                    PermissionRequest.PermissionResult.DENIED -> {
                        onError(BCUiCameraPermissionError)
                    }

                    // The application name fills the placeholder in the title, not the message.
                    // The continue action is given this provider together with onGranted and
                    // onError, so the original request's callbacks travel with the dialog rather
                    // than being called here. The cancel button is built without them.
                    PermissionRequest.PermissionResult.ASK_PERMISSION_RATIONALE -> {
                        messageRequest.raise(
                            DialogRequest(
                                BCUiDialogModel(
                                    iconRes = R.drawable.bcui_ic_error,
                                    iconTintColorRes = R.color.privatra_blue,
                                    title = String.format(
                                        context.getString(R.string.bcui_permission_camera_title),
                                        context.getApplicationName(),
                                    ),
                                    message = context.getString(R.string.bcui_permission_camera_message),
                                    actions =
                                        listOf(
                                            context.getCancelButton(),
                                            context.getContinueButton(CameraRetryAction(this, onGranted, onError)),
                                        ),
                                ),
                            ),
                        )
                    }

                    // Here the application name goes into the message, not the title. The settings
                    // action receives only this provider, so neither callback is passed on from
                    // this branch and neither is invoked here.
                    PermissionRequest.PermissionResult.PERMANENTLY_DENIED -> {
                        messageRequest.raise(
                            DialogRequest(
                                BCUiDialogModel(
                                    iconRes = R.drawable.bcui_ic_error,
                                    iconTintColorRes = R.color.privatra_blue,
                                    title = context.getString(R.string.bcui_permission_camera_denied_title),
                                    message =
                                        String.format(
                                            context.getString(R.string.bcui_permission_camera_denied_message),
                                            context.getApplicationName(),
                                        ),
                                    actions =
                                        listOf(
                                            context.getCancelButton(),
                                            context.getSettingsButton(CameraAppSettingsAction(this)),
                                        ),
                                ),
                            ),
                        )
                    }
                }
            },
        )
    }

    /**
     * Passes true for the rationale flag and forwards success and error positionally as onGranted
     * and onError.
     */
    override fun requestCameraPermission(success: () -> Unit, error: (BCUiError) -> Unit) {
        requestPermission(showPermissionRationaleDialog = true, success, error)
    }
}
