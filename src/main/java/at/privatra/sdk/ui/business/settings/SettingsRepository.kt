/*
 * Declares the SDK configuration plus values read from it and from the device: url-scheme query
 * parameters, user agent, locales and loyalty data.
 */
package at.privatra.sdk.ui.business.settings

import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.business.models.MiniAppData
import java.util.Locale

/**
 * The SDK's configuration and the data derived from the host's url scheme.
 */
interface SettingsRepository {

    var config: BCUiConfig

    val mCommerceData: MCommerceData?

    var miniAppData: MiniAppData?

    var miniAppId: String?

    val userAgent: String

    val locales: List<Locale>

    val promoCode: String?

    val lookupData: String?

    val retailer: String?

    val loyaltyData: String?

    fun isTestEnvironment(): Boolean

    fun clearUrlScheme()

    /**
     * Suspends until the tutorial request completes; the result may be null.
     */
    suspend fun requestTutorial(): BCTutorial?
}
