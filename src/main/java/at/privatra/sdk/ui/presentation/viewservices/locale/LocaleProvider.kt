package at.privatra.sdk.ui.presentation.viewservices.locale

import android.content.Context
import androidx.core.os.ConfigurationCompat
import java.util.Locale

/**
 * Keeps the locales the app was started with, in order of preference, from SDK initialisation on.
 */
object LocaleProvider {

    lateinit var locales: List<Locale>
        private set

    fun initialize(context: Context) {
        val localeList = ConfigurationCompat.getLocales(context.resources.configuration)
        locales = (0 until localeList.size()).mapNotNull { localeList[it] }
    }
}
