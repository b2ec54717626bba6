/*
 * Raises a window's brightness for display and later restores it. The system brightness and mode
 * are read on the first boost and kept in file-level state for resetBrightness.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.provider.Settings
import android.view.Window

private var originalBrightness = -1

private var originalBrightnessMode = -1

fun Window.setBrightnessToMax() {
    val contentResolver = context.contentResolver
    // Both values are read only while either is still -1, so later calls reuse the first reading.
    if (originalBrightness < 0 || originalBrightnessMode < 0) {
        try {
            originalBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            originalBrightnessMode =
                Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
        } catch (e: Settings.SettingNotFoundException) {
            // ignored
        }
    }

    // Use 60% brightness, if brightness is lower
    val desiredBrightness = 153
    // If reading failed, originalBrightness stays -1 and the boost still applies.
    if (originalBrightness < desiredBrightness) {
        setWindowBrightness(desiredBrightness, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
    }
}

fun Window.resetBrightness() {
    setWindowBrightness(originalBrightness, originalBrightnessMode)
}

private fun Window.setWindowBrightness(brightness: Int, brightnessMode: Int) {
    val layoutParams = attributes
    // Automatic mode maps to -1, which clears the window override. Manual values scale 0–255 into
    // 0..1, so 153 / 255f = 0.6.
    if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
        // to go back to "system brightness"
        layoutParams.screenBrightness = -1f
    } else {
        layoutParams.screenBrightness = brightness / 255f
    }
    attributes = layoutParams
}
