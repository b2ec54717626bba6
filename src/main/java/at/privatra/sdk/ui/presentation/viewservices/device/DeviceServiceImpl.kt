package at.privatra.sdk.ui.presentation.viewservices.device

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.content.ContextCompat
import at.privatra.sdk.ui.business.user.UserRepository

/**
 * Success and failure feedback after a payment, each only while the user allows it.
 */
internal class DeviceServiceImpl(
    private val context: Context,
    private val userRepository: UserRepository
) : DeviceService {

    enum class SoundType { YES, NO }

    private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME) }

    override fun playSound(soundType: String) {
        // The name can come from web content through the VAS bridge, so unknown names are ignored.
        val type = SoundType.values().firstOrNull { it.name == soundType } ?: return
        if (userRepository.canPlaySound) {
            toneGenerator.startTone(if (type == SoundType.YES) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_NACK, 300)
        }
    }

    override fun vibrate() {
        val vibrator = ContextCompat.getSystemService(context, Vibrator::class.java)
        if (!userRepository.canVibrate || vibrator == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(200)
        }
    }
}
