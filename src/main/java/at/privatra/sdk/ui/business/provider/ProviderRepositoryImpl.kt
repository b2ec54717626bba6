/*
 * Backs each provider slot of ProviderRepository with a plain stored property that starts as null.
 * Assignment does no validation or notification: a read returns exactly the last value written,
 * and writing null empties the slot again.
 */
package at.privatra.sdk.ui.business.provider

import at.privatra.sdk.ui.features.provider.BCUiBluetoothProvider
import at.privatra.sdk.ui.features.provider.BCUiCameraProvider
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiContextProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomImageProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomLayoutProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomOnboardingProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomTextProvider
import at.privatra.sdk.ui.features.provider.BCUiExtendedCustomTextProvider
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProvider
import at.privatra.sdk.ui.features.provider.BCUiLocationProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider

/**
 * Internal, so code outside the module sees only the ProviderRepository interface and cannot
 * construct this class.
 */
internal class ProviderRepositoryImpl : ProviderRepository {
    /**
     * Every property below follows the same pattern, so adding a provider means declaring it in
     * the interface and overriding it here with a null default.
     */
    override var bluetoothProvider: BCUiBluetoothProvider? = null
    override var cameraProvider: BCUiCameraProvider? = null
    override var cardProvider: BCUiCardProvider? = null
    override var contextProvider: BCUiContextProvider? = null
    override var customImageProvider: BCUiCustomImageProvider? = null
    override var customLayoutProvider: BCUiCustomLayoutProvider? = null
    override var customOnboardingProvider: BCUiCustomOnboardingProvider? = null
    override var customTextProvider: BCUiCustomTextProvider? = null
    override var extendedCustomTextProvider: BCUiExtendedCustomTextProvider? = null
    override var loadingViewProvider: BCUiLoadingViewProvider? = null
    override var locationProvider: BCUiLocationProvider? = null
    override var settingsProvider: BCUiSettingsProvider? = null
}
