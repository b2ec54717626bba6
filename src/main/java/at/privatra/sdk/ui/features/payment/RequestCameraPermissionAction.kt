/*
 * Callback that requests camera permission from the provider, passing the scan navigation action
 * and the camera-error-ignoring handler.
 */
package at.privatra.sdk.ui.features.payment

internal class RequestCameraPermissionAction(private val model: BCUiPaymentViewModel) : () -> Unit {
    override fun invoke() {
        val cameraProvider = model.providerRepository.cameraProvider

        // A missing provider throws instead of being skipped.
        if (cameraProvider == null) {
            throw Exception("Camera provider not set!")
        }

        cameraProvider.requestCameraPermission(ScanNavigationAction(model), IgnoreCameraErrorHandler)
    }
}
