/*
 * Camera error callback that discards the error; RequestCameraPermissionAction passes it as the
 * error handler.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.business.models.BCUiError

internal object IgnoreCameraErrorHandler: (BCUiError) -> Unit {
    override fun invoke(p1: BCUiError) {
        // ignore camera error
    }
}
