/*
 * Settings for a PIN view: PIN length, a biometrics toggle and the maximum number of unlock
 * attempts.
 */
package at.privatra.sdk.ui.business.models

data class PinViewConfig(
    val pinLength: PinLength,
    val useBiometrics: Boolean,
    val numberOfMaxUnlockAttempts: Int
)
