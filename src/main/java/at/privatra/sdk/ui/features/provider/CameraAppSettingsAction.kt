/*
 * A no-argument callback for the camera provider that opens the system app-details settings
 * screen.
 */
package at.privatra.sdk.ui.features.provider

import android.content.Intent
import android.net.Uri

internal class CameraAppSettingsAction(private val provider: BCUiCameraProviderImpl) :
    () -> Unit {
    fun openAppSettings() {
        val intent: Intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
        intent.addCategory("android.intent.category.DEFAULT")
        intent.setFlags(268435456)
        // The package URI points the screen at the host app, using the package name from the
        // provider's context.
        intent.setData(Uri.parse("package:" + provider.context.packageName))
        provider.context.startActivity(intent)
    }

    override operator fun invoke() {
        openAppSettings()
    }
}
