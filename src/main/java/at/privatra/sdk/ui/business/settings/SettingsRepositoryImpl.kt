/*
 * Implements the settings store over a lateinit BCUiConfig, the Android context and the token
 * manager. Url-scheme values are recomputed from config on every read rather than cached, so
 * config must be assigned before any of them is used.
 */
package at.privatra.sdk.ui.business.settings

import android.content.Context
import android.net.Uri

import androidx.core.os.ConfigurationCompat

import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.models.DeviceInfo
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.business.models.MiniAppData
import at.privatra.sdk.ui.utils.coroutines.awaitCallback

import java.util.Locale

/**
 * The url scheme's data is read from config.urlScheme on each access, so clearing it drops all of
 * it at once.
 */
internal class SettingsRepositoryImpl(
    private val context: Context,
    private val tokenManager: BCTokenManager,
) : SettingsRepository {

    /**
     * Reading any config-based member before this is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var config: BCUiConfig

    override val mCommerceData: MCommerceData?
        get() = config.urlScheme?.let { MCommerceData(Uri.parse(it)) }

    override var miniAppData: MiniAppData? = null

    override var miniAppId: String? = null

    override val userAgent: String
        get() = DeviceInfo.getUserAgent(context, config.appScheme.orEmpty())

    /**
     * Copies the LocaleListCompat into a Kotlin list in the same order; the !! assumes no index
     * below size() is null.
     */
    override val locales: List<Locale>
        get() = ConfigurationCompat.getLocales(context.resources.configuration).let { list -> List(list.size()) { list[it]!! } }

    override val promoCode: String?
        get() = urlSchemeParameter("promoCode")

    override val lookupData: String?
        get() = urlSchemeParameter("lookupData")

    override val retailer: String?
        get() = urlSchemeParameter("retailer")

    override val loyaltyData: String?
        get() = tokenManager.validatedLoyaltyNotification?.toJson()?.toString()

    override fun isTestEnvironment(): Boolean = config.sdkEnvironment != BCUiEnvironment.PRODUCTION

    override fun clearUrlScheme() {
        // Mutates the config instance itself, so mCommerceData, promoCode, lookupData and retailer
        // all read null afterwards.
        config.urlScheme = null
    }

    override suspend fun requestTutorial(): BCTutorial? = awaitCallback<BCTutorial?> { tokenManager.requestTutorial(it) }

    private fun urlSchemeParameter(key: String): String? =
        config.urlScheme?.let { Uri.parse(it).getQueryParameter(key) }
}
