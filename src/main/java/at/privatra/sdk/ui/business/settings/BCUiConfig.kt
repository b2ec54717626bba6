package at.privatra.sdk.ui.business.settings

import android.net.Uri

import androidx.annotation.ColorInt

import at.privatra.sdk.ui.business.models.BCUiEnvironment

/**
 * The host app's configuration of the UI SDK. stagingEndpoint replaces the staging endpoint of
 * the token and Bluetooth backends (STAGING only).
 */
data class BCUiConfig(
    val sdkEnvironment: BCUiEnvironment = BCUiEnvironment.PRODUCTION,
    var sdkHost: String? = null,
    var urlScheme: String? = null,
    val hostAppUserId: String? = null,
    val appScheme: String? = null,
    val appSupportsDarkMode: Boolean = false,
    val enableWelcomePage: Boolean = true,
    val enableLegalPage: Boolean = true,
    val enableTransparentBackground: Boolean = false,
    val sendNotificationOnPaymentSuccess: Boolean = false,
    @ColorInt val welcomePagePrimaryColor: Int? = null,
    @ColorInt val welcomePageSecondaryColor: Int? = null,
    val welcomePageVideo: Uri? = null,
    val stagingEndpoint: String? = null
)
