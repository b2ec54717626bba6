/*
 * Implements BCUiBluetoothProvider by turning Bluetooth permission and adapter checks into success
 * or error callbacks, or into dialogs raised through messageRequest. Permission handling builds a
 * PermissionRequest whose result lambda picks the outcome, then raises it through
 * permissionRequest. requestBluetooth is separate: it checks Bluetooth LE hardware and whether the
 * adapter is enabled, and requests no permissions. Whenever a dialog is shown, this code calls
 * neither callback, so the caller's flow goes on only through the dialog's buttons.
 */
package at.privatra.sdk.ui.features.provider

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.annotation.RequiresApi

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiBluetoothNotAvailableError
import at.privatra.sdk.ui.business.models.BCUiBluetoothPermissionError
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
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest.PermissionResult.ASK_PERMISSION_RATIONALE
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest.PermissionResult.DENIED
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest.PermissionResult.GRANTED
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest.PermissionResult.PERMANENTLY_DENIED

class BCUiBluetoothProviderImpl(
    internal val context: Context,
    private val permissionRequest: ViewRequestImpl<PermissionRequest>,
    private val messageRequest: ViewRequestImpl<MessageRequest>
) : BCUiBluetoothProvider {

    /**
     * Callers must be on API 31 or newer; this entry point always passes askPermissionRationale =
     * true.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    override fun requestBluetoothPermission(
        success: () -> Unit,
        error: (BCUiError) -> Unit
    ) {
        requestPermission(
            askPermissionRationale = true,
            success = success,
            error = error
        )
    }

    // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are requested only on API 31 and above
    @RequiresApi(Build.VERSION_CODES.S)
    internal fun requestPermission(
        askPermissionRationale: Boolean,
        success: () -> Unit,
        error: (BCUiError) -> Unit
    ) {
        // Only the permission flow calls this lambda with a result; requestPermission itself never
        // calls success or error.
        val request = PermissionRequest(
            permissions = arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            ),
            askPermissionRationale = askPermissionRationale
        ) { result ->
            when (result) {
                // A plain denial reports BCUiBluetoothPermissionError at once, with no dialog,
                // unlike the rationale and permanent-denial cases.
                DENIED -> {
                    error(
                        BCUiBluetoothPermissionError
                    )
                }
                GRANTED -> {
                    success()
                }
                // The continue button hands this provider and the caller's original callbacks to
                // BluetoothRetryAction, so they travel with the dialog; this code passes no
                // callback to the cancel button.
                ASK_PERMISSION_RATIONALE -> {
                    // The title string serves as a format pattern filled with the application
                    // name; in the permanent-denial case the body is formatted instead.
                    val title = context.getString(
                        R.string.bcui_blueBuy_bluetoothDialog_title
                    ).format(context.getApplicationName())

                    val body = context.getString(
                        R.string.bcui_blueBuy_bluetoothDialog_message
                    )

                    val dialogModel = BCUiDialogModel(
                        iconRes = R.drawable.bcui_ic_error,
                        iconTintColorRes = R.color.privatra_blue,
                        title = title,
                        message = body,
                        actions = listOf(
                            context.getCancelButton(),
                            context.getContinueButton(
                                onClick = BluetoothRetryAction(
                                    provider = this,
                                    onSuccess = success,
                                    onError = error
                                )
                            )
                        )
                    )

                    messageRequest.raise(
                        request = DialogRequest(
                            model = dialogModel
                        )
                    )
                }
                // Permanent denial gets a settings button backed by BluetoothAppSettingsAction,
                // which receives only the provider; neither success nor error is passed on from
                // here.
                PERMANENTLY_DENIED -> {
                    val title = context.getString(
                        R.string.bcui_permission_bluetooth_denied_title
                    )
                    val body = context.getString(
                        R.string.bcui_permission_bluetooth_denied_message
                    ).format(context.getApplicationName())

                    val dialogModel = BCUiDialogModel(
                        iconRes = R.drawable.bcui_ic_error,
                        iconTintColorRes = R.color.privatra_blue,
                        title = title,
                        message = body,
                        actions = listOf(
                            context.getCancelButton(),
                            context.getSettingsButton(
                                onClick = BluetoothAppSettingsAction(
                                    provider = this
                                )
                            )
                        )
                    )

                    messageRequest.raise(
                        request = DialogRequest(
                            model = dialogModel
                        )
                    )
                }
                else -> Unit
            }
        }

        // The request goes to the permission view service, and results come back only through the
        // lambda above.
        permissionRequest.raise(
            request = request
        )
    }

    override fun requestBluetooth(
        success: () -> Unit,
        error: (BCUiError) -> Unit
    ) {
        // Check if the device support Bluetooth or not
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Devices without Bluetooth Low Energy report BCUiBluetoothNotAvailableError and stop
            // before any service lookup.
            error(BCUiBluetoothNotAvailableError)
            return
        }

        // The safe cast yields null if the service is missing or of another type; the next step
        // treats that, or a null adapter, as disabled.
        val bluetoothManager = context.getSystemService(
            Context.BLUETOOTH_SERVICE
        ) as? BluetoothManager

        val isBluetoothEnabled = bluetoothManager?.adapter?.isEnabled ?: false

        // Ask user to do enable Bluetooth
        if (!isBluetoothEnabled) {
            // A disabled adapter shows a dialog whose settings button runs BluetoothSettingsAction
            // with this provider; on this path no success is called and no error is reported.
            val dialogModel = BCUiDialogModel(
                iconRes = R.drawable.bcui_ic_error,
                iconTintColorRes = R.color.privatra_blue,
                title = context.getString(R.string.bcui_permission_bluetooth_disabled_title),
                message = context.getString(R.string.bcui_permission_bluetooth_disabled_message),
                actions = listOf(
                    context.getCancelButton(),
                    context.getSettingsButton(
                        onClick = BluetoothSettingsAction(
                            provider = this
                        )
                    )
                )
            )

            messageRequest.raise(
                request = DialogRequest(
                    model = dialogModel
                )
            )
        } else {
            // Success is reported only when LE is supported and the adapter is enabled.
            success()
        }
    }
}
