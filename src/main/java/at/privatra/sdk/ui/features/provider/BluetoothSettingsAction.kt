/*
 * A callback that opens the system Bluetooth settings screen with the provider's context; unlike
 * the app-settings action, it sets no data URI.
 */
package at.privatra.sdk.ui.features.provider

import android.content.Intent

internal class BluetoothSettingsAction(private val provider: BCUiBluetoothProviderImpl) :
    () -> Unit {
    override operator fun invoke() {
        val intent: Intent = Intent("android.settings.BLUETOOTH_SETTINGS")
        intent.addCategory("android.intent.category.DEFAULT")
        intent.setFlags(268435456)
        provider.context.startActivity(intent)
    }
}
