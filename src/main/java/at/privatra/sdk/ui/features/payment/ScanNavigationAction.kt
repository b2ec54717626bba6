/*
 * Callback that raises the scan navigation request on the view model;
 * RequestCameraPermissionAction passes it to the camera provider.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.presentation.viewservices.navigation.ScanNavigationRequest

internal class ScanNavigationAction(private val model: BCUiPaymentViewModel) : () -> Unit {
    override fun invoke() {
        model.navigationRequestImpl.raise(ScanNavigationRequest)
    }
}
