/*
 * Collects Context helpers that read the context's app info, resources and configuration and
 * return plain values such as sizes, flags, strings and URIs. None keep state between calls;
 * string lookups go through BCCustomStringUtil, and the fragment manager lookup walks wrapped
 * contexts.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentManager
import at.privatra.sdk.ui.utils.strings.BCCustomStringUtil
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import timber.log.Timber

internal fun Context.getApplicationName(): String {
    val applicationInfo = applicationInfo
    val labelRes = applicationInfo.labelRes
    // A labelRes of 0 means the label has no resource, so the plain label text is used.
    return if (labelRes == 0) {
        applicationInfo.nonLocalizedLabel.toString()
    } else {
        getString(labelRes)
    }
}

internal fun Context.density(): Float = resources.displayMetrics.density

/**
 * Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 =
 * 5 px.
 */
internal fun Context.dpToPx(dp: Int): Int = (dp * density() + 0.5f).toInt()

internal val Context.isDarkMode: Boolean
    get() = when (AppCompatDelegate.getDefaultNightMode()) {
        AppCompatDelegate.MODE_NIGHT_NO -> false
        AppCompatDelegate.MODE_NIGHT_YES -> true
        // For these modes the app defers to the system, so the night bits of the current uiMode
        // decide.
        AppCompatDelegate.MODE_NIGHT_UNSPECIFIED,
        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
        AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY -> {
            (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        }
        else -> {
            Timber.d("Cant determine night mode, undefined mode detected: ${AppCompatDelegate.getDefaultNightMode()}")
            false
        }
    }

internal val Context.isGooglePlayServicesAvailable: Boolean
    get() {
        var isAvailable = false
        try {
            // Only ConnectionResult.SUCCESS counts, and any exception from the check leaves the
            // result false.
            isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
        } catch (_: Exception) {
        }
        return isAvailable
    }
internal fun Context.getCustomString(@StringRes resId: Int): String = BCCustomStringUtil.getString(this, resId)

/**
 * Formats the customised text with Kotlin's String.format, so placeholders follow Java format
 * syntax.
 */
internal fun Context.getCustomString(@StringRes resId: Int, vararg formatArgs: Any?) =
    BCCustomStringUtil.getString(this, resId).format(*formatArgs)

internal fun Context.getFragmentManager(): FragmentManager? {
    if (this is AppCompatActivity) {
        return this.supportFragmentManager
    }
    // Unwraps context wrappers until an AppCompatActivity is found; any other context yields null.
    if (this is ContextWrapper) {
        return this.baseContext.getFragmentManager()
    }
    return null
}

internal fun Context.getStatusBarHeight(): Int {
    val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
    // The dimension is looked up by name in the android package; an id of 0 means it was not
    // found, giving height 0.
    val statusBarHeight = if (statusBarHeightId > 0) {
        resources.getDimensionPixelSize(statusBarHeightId)
    } else {
        0
    }
    return statusBarHeight
}

internal fun Context.getDisplayHeight(): Int {
    // For example, a 2400 px display with an 84 px status bar gives 2316.
    return resources.displayMetrics.heightPixels - getStatusBarHeight()
}

internal fun Context.getResourceUriString(@DrawableRes resId: Int): String =
    "${ContentResolver.SCHEME_ANDROID_RESOURCE}://$packageName/$resId"
