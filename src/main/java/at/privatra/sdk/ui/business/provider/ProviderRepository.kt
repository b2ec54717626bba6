/*
 * Collects the host-supplied feature providers behind one interface as twelve nullable, read-write
 * properties, one per provider type. Because each is a var, a slot can be replaced or reset to
 * null after it was first set, so a value read earlier may no longer be current.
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
 * The providers set through BCUiSdk; each stays null until set.
 */
interface ProviderRepository {
    /**
     * Declared var rather than val, so an implementation must allow both reading and reassigning
     * each slot.
     */
    var bluetoothProvider: BCUiBluetoothProvider?
    var cameraProvider: BCUiCameraProvider?
    var cardProvider: BCUiCardProvider?
    var contextProvider: BCUiContextProvider?
    var customImageProvider: BCUiCustomImageProvider?
    var customLayoutProvider: BCUiCustomLayoutProvider?
    var customOnboardingProvider: BCUiCustomOnboardingProvider?
    var customTextProvider: BCUiCustomTextProvider?
    var extendedCustomTextProvider: BCUiExtendedCustomTextProvider?
    var loadingViewProvider: BCUiLoadingViewProvider?
    var locationProvider: BCUiLocationProvider?
    var settingsProvider: BCUiSettingsProvider?
}
