/*
 * Declares the PIN flow; setupPin, unlock, unlockWithBiometrics and changePin each return a
 * Boolean result. Unlock takes the PIN as a ByteArray and by default updates the lock state and
 * uses no biometrics. The failed-unlock count and the lock state arrive as Rx streams. Resets are
 * signalled through the didReset and resetToken relays, and resetToken can be replaced because it
 * is a var.
 */
package at.privatra.sdk.ui.business.pin

import androidx.fragment.app.FragmentActivity

import at.privatra.sdk.token.BCSdkState

import com.jakewharton.rxrelay3.PublishRelay

import io.reactivex.rxjava3.core.Observable

/**
 * PIN setup, unlock and change through the token manager, with the lock state as a stream.
 */
interface PinRepository {

    val numberOfFailedUnlocks: Observable<Int>

    val didReset: PublishRelay<Unit>

    var resetToken: PublishRelay<Unit>

    val numberOfMaxUnlockAttempts: Int

    val pinLength: Int

    val sdkState: BCSdkState

    val useBiometrics: Boolean

    fun isBiometricsAvailable(): Boolean

    fun isLocked(): Observable<Boolean>

    fun reset()

    fun lock()

    suspend fun setupPin(pinCode: ByteArray, useBiometrics: Boolean): Boolean

    suspend fun stopUnlockWithBiometrics()

    suspend fun unlock(pinCode: ByteArray, blockUpdateLockState: Boolean = false, useBiometrics: Boolean = false): Boolean

    suspend fun unlockWithBiometrics(activity: FragmentActivity): Boolean

    fun updateLockState(): Boolean

    suspend fun changePin(oldPin: ByteArray, newPin: ByteArray): Boolean
}
