/*
 * Turns each BCUiError into a BCUiDialogModel for an error dialog with a fixed icon and tint, a
 * title, a message and one primary button. toDialogModel picks the title and message strings for
 * each error. For most errors it goes through buildDialogWithMessageId, which resolves the message
 * string and forwards to buildActionDialog, where the model is assembled. The optional action is
 * attached to the single button in every branch, but the button label argument is passed on only
 * in the fallback branch.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.content.Context
import android.os.Build
import androidx.annotation.StringRes
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiBluebuyNotSupportedError
import at.privatra.sdk.ui.business.models.BCUiBluetoothNotAvailableError
import at.privatra.sdk.ui.business.models.BCUiBluetoothPermissionError
import at.privatra.sdk.ui.business.models.BCUiCameraPermissionError
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiGenericError
import at.privatra.sdk.ui.business.models.BCUiHttpError
import at.privatra.sdk.ui.business.models.BCUiLocationPermissionError
import at.privatra.sdk.ui.business.models.BCUiMCommerceError
import at.privatra.sdk.ui.business.models.BCUiNoPayableAccountsError
import at.privatra.sdk.ui.business.models.BCUiNoVendingMachineConnectedError
import at.privatra.sdk.ui.business.models.BCUiVendingMachineNotFoundError

/**
 * Both title and message resolve through getCustomString; only the button label uses getString.
 */
private fun Context.buildDialogWithMessageId(
    @StringRes titleId: Int,
    @StringRes messageId: Int,
    @StringRes buttonId: Int? = null,
    action: (() -> Unit)? = null
): BCUiDialogModel =
    this.buildActionDialog(titleId, this.getCustomString(messageId), buttonId, action)

/**
 * Listed errors are matched by equality. BCUiGenericError is matched by type and uses its own
 * message under the general title. Any other error, including types not listed here, falls through
 * to the no-connectivity dialog, which is the only branch that honors buttonId.
 */
fun BCUiError.toDialogModel(
    context: Context,
    @StringRes buttonId: Int? = null,
    action: (() -> Unit)? = null
): BCUiDialogModel = when (this) {
    BCUiNoVendingMachineConnectedError -> context.buildDialogWithMessageId(
        titleId = R.string.bcui_error_bluebuy_noConnection_title,
        messageId = R.string.bcui_error_bluebuy_noConnection_message,
        action = action
    )
    BCUiBluetoothNotAvailableError -> context.buildDialogWithMessageId(
        titleId = R.string.bcui_error_bluebuy_noBluetooth_title,
        messageId = R.string.bcui_error_bluebuy_noBluetooth_message,
        action = action
    )
    BCUiBluebuyNotSupportedError -> context.buildDialogWithMessageId(
        titleId = R.string.bcui_error_bluebuy_notSupported_title,
        messageId = R.string.bcui_error_bluebuy_notSupported_message,
        action = action
    )
    BCUiVendingMachineNotFoundError -> context.buildDialogWithMessageId(
        titleId = R.string.bcui_blueBuy_error_noMachines_title,
        messageId = R.string.bcui_blueBuy_error_noMachines_message,
        action = action
    )
    BCUiHttpError -> context.buildDialogWithMessageId(
        titleId = R.string.bcui_error_http_title,
        messageId = R.string.bcui_error_http_message,
        action = action
    )
    BCUiMCommerceError -> context.buildDialogWithMessageId(
        titleId = R.string.bcui_error_mCommerce_title,
        messageId = R.string.bcui_error_mCommerce_message,
        action = action
    )
    BCUiCameraPermissionError -> context.buildDialogWithMessageId(
        titleId = R.string.bcui_permission_camera_denied_title,
        messageId = R.string.bcui_permission_camera_denied_message,
        action = action
    )
    BCUiLocationPermissionError -> context.buildDialogWithMessageId(
        titleId = R.string.bcui_permission_location_denied_title,
        messageId = R.string.bcui_permission_location_denied_message,
        action = action
    )
    // From API 31 (S), Bluetooth access is a runtime permission, so a "denied" text is shown there
    // and a "disabled" text on older versions.
    BCUiBluetoothPermissionError -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.buildDialogWithMessageId(
                titleId = R.string.bcui_permission_bluetooth_denied_title,
                messageId = R.string.bcui_permission_bluetooth_denied_message,
                action = action
            )
        } else {
            context.buildDialogWithMessageId(
                titleId = R.string.bcui_permission_bluetooth_disabled_title,
                messageId = R.string.bcui_permission_bluetooth_disabled_message,
                action = action
            )
        }
    }
    BCUiNoPayableAccountsError -> context.buildDialogWithMessageId(
        titleId = R.string.bcui_blueBuy_error_noPayableAccounts_title,
        messageId = R.string.bcui_blueBuy_error_noPayableAccounts_message,
        action = action
    )
    is BCUiGenericError -> context.buildActionDialog(
        titleId = R.string.bcui_error_general_title,
        message = this.message,
        action = action
    )
    else -> context.buildActionDialog(
        titleId = R.string.bcui_error_noConnectivity_title,
        message = context.getCustomString(R.string.bcui_error_noConnectivity_message),
        buttonId = buttonId,
        action = action
    )
}

/**
 * The message is used as given and may be null. The button label falls back to bcui_button_close
 * when buttonId is null.
 */
private fun Context.buildActionDialog(
    @StringRes titleId: Int,
    message: String?,
    @StringRes buttonId: Int? = null,
    action: (() -> Unit)? = null
): BCUiDialogModel =
    BCUiDialogModel(
        iconRes = R.drawable.bcui_ic_error,
        iconTintColorRes = R.color.privatra_blue,
        title = getCustomString(titleId),
        message = message,
        actions = listOf(
            BCUiDialogModel.ActionModel(
                title = getString(buttonId ?: R.string.bcui_button_close),
                type = BCUiDialogModel.ActionModel.Type.PRIMARY
            ).apply {
                // The action is set inside apply after construction; a null action is stored as
                // null.
                this.action = action
            }
        )
    )
