/*
 * Builds a user-agent string from the app label, its version name and code, an app scheme, a fixed
 * SDK tag, the Android release and build ID, and the device model. getUserAgent is the only public
 * entry; it calls the three private helpers and joins their results with " | " and ", ".
 */
package at.privatra.sdk.ui.business.models

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.pm.PackageInfoCompat

import timber.log.Timber

object DeviceInfo {

    private fun getDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // A model that already starts with the manufacturer is not prefixed twice, so "samsung
        // SM-X" becomes "Samsung SM-X", while "Pixel 7" from "Google" becomes "Google Pixel 7";
        // pipes become spaces so they do not clash with the " | " separators in getUserAgent.
        return if (model.startsWith(manufacturer)) {
            // capitalize the first character, only the rest gets its '|' replaced
            Character.toUpperCase(model[0]).toString() + model.substring(1).replace("\\|".toRegex(), " ")
        } else {
            "$manufacturer $model".replace("\\|".toRegex(), " ")
        }
    }

    private fun getAppNameAndVersion(context: Context, appScheme: String): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        val appName =
            if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(
                stringId
            )
        val packageManager: PackageManager = context.packageManager
        var versionName: String? = null
        var versionCode: Int = 0
        // If the package lookup fails, versionName stays null and versionCode 0, so the string
        // ends in "null#0"; the long version code is cut down to Int.
        try {
            versionName = packageManager.getPackageInfo(context.packageName, 0).versionName
            versionCode =
                PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(context.packageName, 0))
                    .toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.e("Failed to get app version name and/or code.");
        }

        return "$appName ($appScheme) $versionName#$versionCode"
    }

    fun getUserAgent(context: Context, appScheme: String): String {
        return "${getAppNameAndVersion(
            context,
            appScheme
        )} | BCSDK 6.5.8#60508 | ${getOsInfo()}, ${getDeviceModel()}"
    }

    private fun getOsInfo(): String {
        return "Android ${Build.VERSION.RELEASE}#build${Build.ID}"
    }
}
