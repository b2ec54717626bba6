/*
 * Builds dialog pieces: tinted success and error icons, localised action buttons that carry click
 * callbacks, and a ready dialog model for the no-machines error with close and retry actions.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel

internal val Context.errorIcon: Drawable?
    get() = getDrawableWithTint(this, R.drawable.bcui_ic_error, R.color.privatra_blue)

internal val Context.successIcon: Drawable?
    get() = getDrawableWithTint(this, R.drawable.bcui_ic_success, R.color.privatra_blue)

/**
 * The type defaults to PRIMARY, and action is always a non-null lambda that calls onClick only if
 * one was given.
 */
internal fun Context.getCloseButton(
    type: BCUiDialogModel.ActionModel.Type = BCUiDialogModel.ActionModel.Type.PRIMARY,
    onClick: (() -> Unit)? = null,
): BCUiDialogModel.ActionModel =
    BCUiDialogModel.ActionModel(getString(R.string.bcui_button_close), type)
        .also { it.action = { onClick?.invoke() } }

/**
 * Unlike the close button, onClick is stored directly, so action stays null when no callback is
 * passed.
 */
internal fun Context.getCancelButton(onClick: (() -> Unit)? = null): BCUiDialogModel.ActionModel =
    BCUiDialogModel.ActionModel(getString(R.string.bcui_button_cancel), BCUiDialogModel.ActionModel.Type.CANCEL)
        .also { it.action = onClick }

internal fun Context.getSettingsButton(onClick: (() -> Unit)? = null): BCUiDialogModel.ActionModel =
    BCUiDialogModel.ActionModel(getString(R.string.bcui_button_settings), BCUiDialogModel.ActionModel.Type.PRIMARY)
        .also { it.action = { onClick?.invoke() } }

/**
 * The retry callback is stored as is and may be null.
 */
internal fun Context.getRetryButton(onRetry: (() -> Unit)? = null): BCUiDialogModel.ActionModel =
    BCUiDialogModel.ActionModel(getString(R.string.bcui_button_retry), BCUiDialogModel.ActionModel.Type.PRIMARY)
        .also { it.action = onRetry }

internal fun Context.getContinueButton(onClick: (() -> Unit)? = null): BCUiDialogModel.ActionModel =
    BCUiDialogModel.ActionModel(getString(R.string.bcui_button_continue), BCUiDialogModel.ActionModel.Type.PRIMARY)
        .also { it.action = { onClick?.invoke() } }

/**
 * Close uses the CANCEL type and comes before retry; title and message are resolved through
 * getCustomString rather than getString.
 */
internal fun getBluebuyErrorNoMachines(context: Context, onRetry: (() -> Unit)? = null, onClose: (() -> Unit)? = null) = BCUiDialogModel(
    iconRes = R.drawable.bcui_ic_error,
    iconTintColorRes = R.color.privatra_blue,
    title = context.getCustomString(R.string.bcui_blueBuy_error_noMachines_title),
    message = context.getCustomString(R.string.bcui_blueBuy_error_noMachines_message),
    actions = listOf(
        context.getCloseButton(BCUiDialogModel.ActionModel.Type.CANCEL, onClose),
        context.getRetryButton(onRetry),
    ),
)
