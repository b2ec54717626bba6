/*
 * Persists per-user sound, vibration, biometrics and PIN handling preferences in
 * SharedPreferences. Each read goes straight to storage with a fixed default, and each write is
 * applied asynchronously.
 */
package at.privatra.sdk.ui.business.user

import android.content.SharedPreferences
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode

internal class UserRepositoryImpl(
    private val sharedPreferences: SharedPreferences
) : UserRepository {

    companion object {
        private const val PIN_HANDLING_MODE = "pinHandlingMode"
        private const val CAN_PLAY_SOUND = "canPlaySound"
        private const val CAN_VIBRATE = "canVibrate"
        private const val USE_BIOMETRICS = "useBiometrics"
    }

    /**
     * Stored as the enum ordinal. A missing key reads -1, and any index outside the constants, for
     * example 5 when fewer exist, becomes DEFAULT through getOrNull. Reordering the enum constants
     * changes what saved values mean.
     */
    override var pinHandlingMode: BCUiPinHandlingMode
        get() = BCUiPinHandlingMode.values()
            .getOrNull(sharedPreferences.getInt(PIN_HANDLING_MODE, -1))
            ?: BCUiPinHandlingMode.DEFAULT
        set(value) {
            sharedPreferences.edit().putInt(PIN_HANDLING_MODE, value.ordinal).apply()
        }

    override var canPlaySound: Boolean
        get() = sharedPreferences.getBoolean(CAN_PLAY_SOUND, true)
        set(value) {
            sharedPreferences.edit().putBoolean(CAN_PLAY_SOUND, value).apply()
        }

    override var canVibrate: Boolean
        get() = sharedPreferences.getBoolean(CAN_VIBRATE, true)
        set(value) {
            sharedPreferences.edit().putBoolean(CAN_VIBRATE, value).apply()
        }

    /**
     * Derived and never stored. It is true only while pinHandlingMode resolves to DEFAULT, and
     * that includes the case where nothing has been saved yet.
     */
    override val pinVerificationEnabled: Boolean
        get() = pinHandlingMode == BCUiPinHandlingMode.DEFAULT

    /**
     * Unlike sound and vibration, which default to on, this reads false until a value is saved.
     */
    override var useBiometrics: Boolean
        get() = sharedPreferences.getBoolean(USE_BIOMETRICS, false)
        set(value) {
            sharedPreferences.edit().putBoolean(USE_BIOMETRICS, value).apply()
        }

}
