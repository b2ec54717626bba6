/*
 * Recolors the host activity's status bar while it is started and restores the earlier look when
 * it pauses or stops, driven by lifecycle callbacks once registered as an observer. Applying first
 * records whether the status bar used dark icons, then sets the color and icon style. Restoring
 * writes back the shared rollbackColor and the recorded icon style, then allows a fresh capture.
 */
package at.privatra.sdk.ui.presentation.viewservices.statusbar

import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.presentation.extensions.isDarkMode

internal class StatusBarColorManager(
    private val activity: FragmentActivity,
    private val color: Int = ContextCompat.getColor(activity, R.color.privatra_white)
) : DefaultLifecycleObserver {

    companion object {
        @ColorInt
        var rollbackColor: Int? = null
    }

    private var originalLightStatusBars = false
    private var originalCaptured = false

    private fun applyStatusBar() {
        // The guard keeps the first recorded value: onStart and onResume both apply, and a second
        // capture would read back the style set below.
        if (!originalCaptured) {
            originalLightStatusBars =
                ViewCompat.getWindowInsetsController(activity.window.decorView)?.isAppearanceLightStatusBars == true
            originalCaptured = true
        }
        activity.window.statusBarColor = color
        val isDarkTheme = AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO
        // Dark icons are kept unless the default night mode is not MODE_NIGHT_NO and the activity
        // also reports dark mode.
        ViewCompat.getWindowInsetsController(activity.window.decorView)?.isAppearanceLightStatusBars =
            !(isDarkTheme && activity.isDarkMode)
    }

    private fun restoreStatusBar() {
        // With rollbackColor null nothing is restored and originalCaptured stays true, so the
        // first captured style is reused by later applies.
        rollbackColor?.let { oldColor ->
            activity.window.statusBarColor = oldColor
            ViewCompat.getWindowInsetsController(activity.window.decorView)?.isAppearanceLightStatusBars =
                originalLightStatusBars
            originalCaptured = false
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        applyStatusBar()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        applyStatusBar()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        restoreStatusBar()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        restoreStatusBar()
    }
}
