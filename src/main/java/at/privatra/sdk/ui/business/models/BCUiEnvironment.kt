package at.privatra.sdk.ui.business.models

import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCTokenManager

/**
 * The backend environment; the token and Bluetooth managers each get theirs by the same name.
 */
enum class BCUiEnvironment {
    PRODUCTION, SANDBOX, STAGING
}

internal fun BCUiEnvironment.toTokenEnvironment(): BCTokenManager.Environment =
    BCTokenManager.Environment.valueOf(name)

internal fun BCUiEnvironment.toBluetoothEnvironment(): BCBluetoothManager.Environment =
    BCBluetoothManager.Environment.valueOf(name)
