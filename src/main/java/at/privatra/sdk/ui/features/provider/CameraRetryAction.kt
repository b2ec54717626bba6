/*
 * A callback that retries the camera permission request through the provider, passing false and
 * forwarding the given success and error handlers.
 */
package at.privatra.sdk.ui.features.provider

import at.privatra.sdk.ui.business.models.BCUiError

internal class CameraRetryAction(
    private val provider: BCUiCameraProviderImpl,
    private val onSuccess: () -> Unit,
    private val onError: (BCUiError) -> Unit
) : () -> Unit {
    override operator fun invoke() {
        provider.requestPermission(false, onSuccess, onError)
    }
}
