/*
 * Declares the user's sound, vibration, biometrics and PIN-handling settings;
 * pinVerificationEnabled is read-only.
 */
package at.privatra.sdk.ui.business.user

import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode

/**
 * The user's settings, kept across launches.
 */
interface UserRepository {
    var pinHandlingMode: BCUiPinHandlingMode
    var canPlaySound: Boolean
    var canVibrate: Boolean
    val pinVerificationEnabled: Boolean
    var useBiometrics: Boolean
}
