/*
 * Sound and vibration feedback; DeviceServiceImpl accepts only the sound names YES and NO.
 */
package at.privatra.sdk.ui.presentation.viewservices.device

interface DeviceService {
    fun playSound(soundType: String)
    fun vibrate()
}
