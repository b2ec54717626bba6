package at.privatra.sdk.ui.business

import at.privatra.sdk.token.BCCustomLegalProvider
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.settings.BCUiConfig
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
 * The central class of the UI-SDK.
 * [BCUiSdk.initialize] needs to be called before any of the other methods.
 */
public abstract class BCUiSdk {

    /**
     * The companion is the public entry point, and each setter only forwards to the single held
     * instance. The abstract members are internal, so code outside this module reaches them only
     * through these forwarders.
     */
    public companion object {
        /**
         * This stays unset until initialize runs. Every forwarding setter called before that
         * throws UninitializedPropertyAccessException, and such early calls are not queued.
         */
        private lateinit var instance: BCUiSdk

        /**
         * Initializes the UI-SDK with the given [config].
         * @param [context][android.app.Application] typically your application
         * @param [config] specifies the optional integration features
         * @param [customLegalProvider] your custom legals provider
         */
        public fun initialize(
            context: android.app.Application,
            config: BCUiConfig,
            customLegalProvider: BCCustomLegalProvider? = null
        ) {
            // Each call replaces the held instance with a new one from createInstance. Providers
            // and flags set before a repeated call were passed to the instance being replaced.
            instance = BCUiSdkImpl.createInstance(context, config, customLegalProvider)
        }

        /**
         * Sets the custom bluetooth provider.
         * @param [bluetoothProvider] your implementation of the bluetooth provider
         */
        public fun setBluetoothProvider(bluetoothProvider: BCUiBluetoothProvider) {
            // The bluetooth, camera, card, layout, loading view and location providers are
            // non-null in both the public and the internal setters. No shown path can pass null to
            // clear them, only replace them.
            instance.setBluetoothProvider(bluetoothProvider)
        }


        /**
         * Sets the custom camera provider.
         * @param [cameraProvider] your implementation of the camera provider
         */
        public fun setCameraProvider(cameraProvider: BCUiCameraProvider) {
            instance.setCameraProvider(cameraProvider)
        }

        /**
         * Sets the custom card provider.
         * @param [cardProvider] your implementation of the card provider
         */
        public fun setCardProvider(cardProvider: BCUiCardProvider) {
            instance.setCardProvider(cardProvider)
        }

        /**
         * Sets the context provider.
         * @param [contextProvider] your implementation of the context provider
         */
        public fun setContextProvider(contextProvider: BCUiContextProvider) {
            // The public setter takes a non-null provider while the internal one accepts null, so
            // only code inside the module can pass null. The same split applies to the settings,
            // image, onboarding, text and extended text providers.
            instance.setContextProvider(contextProvider)
        }

        /**
         * Sets the custom image provider.
         * @param [customImageProvider] your implementation of the custom image provider
         */
        public fun setCustomImageProvider(customImageProvider: BCUiCustomImageProvider) {
            instance.setCustomImageProvider(customImageProvider)
        }

        /**
         * Sets the custom layout id provider.
         * @param [customLayoutProvider] your implementation of the custom layout id provider
         */
        public fun setCustomLayoutProvider(customLayoutProvider: BCUiCustomLayoutProvider) {
            instance.setCustomLayoutProvider(customLayoutProvider)
        }

        /**
         * Sets the custom onboarding provider.
         * @param [customOnboardingProvider] your implementation of the custom onboarding provider
         */
        public fun setCustomOnboardingProvider(customOnboardingProvider: BCUiCustomOnboardingProvider) {
            instance.setCustomOnboardingProvider(customOnboardingProvider)
        }

        /**
         * Sets the custom text provider.
         * @param [customTextProvider] your implementation of the custom text provider
         */
        public fun setCustomTextProvider(customTextProvider: BCUiCustomTextProvider) {
            instance.setCustomTextProvider(customTextProvider)
        }

        /**
         * Sets the extended custom text provider.
         * @param [extendedCustomTextProvider] your implementation of the extended custom text provider
         */
        public fun setExtendedCustomTextProvider(extendedCustomTextProvider: BCUiExtendedCustomTextProvider) {
            instance.setExtendedCustomTextProvider(extendedCustomTextProvider)
        }

        /**
         * Sets the custom loading view provider.
         * @param [loadingViewProvider] your implementation of the custom loading view provider
         */
        public fun setLoadingViewProvider(loadingViewProvider: BCUiLoadingViewProvider) {
            instance.setLoadingViewProvider(loadingViewProvider)
        }

        /**
         * Sets the location provider.
         * @param [locationProvider] your implementation of the custom location provider
         */
        public fun setLocationProvider(locationProvider: BCUiLocationProvider) {
            instance.setLocationProvider(locationProvider)
        }

        /**
         * Sets the PIN handling mode.
         * @param [pinHandlingMode]
         */
        public fun setPinHandlingMode(pinHandlingMode: BCUiPinHandlingMode) {
            // The mode is forwarded unchanged, and like every setter here this requires a prior
            // initialize call.
            instance.setPinHandlingMode(pinHandlingMode)
        }

        /**
         * Sets the url scheme.
         * @param [urlScheme]
         */
        public fun setUrlScheme(urlScheme: String?) {
            // Unlike the provider setters, this accepts null publicly and passes it through
            // unchanged to the instance.
            instance.setUrlScheme(urlScheme)
        }

        /**
         * Sets the sdk host.
         * @param [sdkHost]
         */
        public fun setSdkHost(sdkHost: String) {
            // The host string is forwarded as given, with no format or emptiness check at this
            // level.
            instance.setSdkHost(sdkHost)
        }

        /**
         * Sets the vibrate value.
         * @param [vibrate]
         */
        public fun setVibrate(vibrate: Boolean) {
            // This and the play sound and biometrics flags are plain booleans forwarded unchanged
            // to the current instance.
            instance.setVibrate(vibrate)
        }

        /**
         * Sets the play sound value.
         * @param [playSound]
         */
        public fun setPlaySound(playSound: Boolean) {
            instance.setPlaySound(playSound)
        }

        /**
         * Sets the use biometrics value.
         * @param [useBiometrics]
         */
        public fun setUseBiometrics(useBiometrics: Boolean) {
            instance.setUseBiometrics(useBiometrics)
        }

        /**
         * Sets the custom settings view provider.
         * @param [settingsProvider] your implementation of the custom settings view provider
         */
        public fun setSettingsProvider(settingsProvider: BCUiSettingsProvider) {
            // This is non-null here although the internal setter accepts null, matching the
            // context provider split.
            instance.setSettingsProvider(settingsProvider)
        }
    }


    /**
     * Sets the location provider.
     * You may also use [BCUiSdk.setLocationProvider]
     */
    internal abstract fun setLocationProvider(locationProvider: BCUiLocationProvider)

    /**
     * Sets the custom settings view provider.
     * You may also use [BCUiSdk.setSettingsProvider]
     */
    internal abstract fun setSettingsProvider(settingsProvider: BCUiSettingsProvider?)

    /**
     * Sets the PIN handling mode.
     * You may also use [BCUiSdk.setPinHandlingMode]
     */
    internal abstract fun setPinHandlingMode(pinHandlingMode: BCUiPinHandlingMode)

    /**
     * Sets the url scheme.
     * You may also use [BCUiSdk.setUrlScheme]
     */
    internal abstract fun setUrlScheme(urlScheme: String?)

    /**
     * Sets the sdk host.
     * You may also use [BCUiSdk.setSdkHost]
     */
    internal abstract fun setSdkHost(sdkHost: String)

    /**
     * Sets the vibrate value
     * You may also use [BCUiSdk.setVibrate]
     */
    internal abstract fun setVibrate(vibrate: Boolean)

    /**
     * Sets the play sound value
     * You may also use [BCUiSdk.setPlaySound]
     */
    internal abstract fun setPlaySound(playSound: Boolean)

    /**
     * Sets the use biometrics value
     * You may also use [BCUiSdk.setUseBiometrics]
     */
    internal abstract fun setUseBiometrics(useBiometrics: Boolean)

    /**
     * Sets the bluetooth provider.
     * You may also use [BCUiSdk.setBluetoothProvider]
     */
    internal abstract fun setBluetoothProvider(bluetoothProvider: BCUiBluetoothProvider)

    /**
     * Sets the custom camera provider.
     * You may also use [BCUiSdk.setCameraProvider]
     */
    internal abstract fun setCameraProvider(cameraProvider: BCUiCameraProvider)

    /**
     * Sets the custom card provider.
     * You may also use [BCUiSdk.setCardProvider]
     */
    internal abstract fun setCardProvider(cardProvider: BCUiCardProvider)

    /**
     * Sets the context provider.
     * You may also use [BCUiSdk.setContextProvider]
     */
    internal abstract fun setContextProvider(contextProvider: BCUiContextProvider?)

    /**
     * Sets the custom image provider.
     * You may also use [BCUiSdk.setCustomImageProvider]
     */
    internal abstract fun setCustomImageProvider(customImageProvider: BCUiCustomImageProvider?)

    /**
     * Sets the custom layout id provider.
     * You may also use [BCUiSdk.setCustomLayoutProvider]
     */
    internal abstract fun setCustomLayoutProvider(customLayoutProvider: BCUiCustomLayoutProvider)

    /**
     * Sets the custom onboarding provider.
     * You may also use [BCUiSdk.setCustomOnboardingProvider]
     */
    internal abstract fun setCustomOnboardingProvider(customOnboardingProvider: BCUiCustomOnboardingProvider?)

    /**
     * Sets the custom text provider.
     * You may also use [BCUiSdk.setCustomTextProvider]
     */
    internal abstract fun setCustomTextProvider(customTextProvider: BCUiCustomTextProvider?)

    /**
     * Sets the extended custom text provider.
     * You may also use [BCUiSdk.setExtendedCustomTextProvider]
     */
    internal abstract fun setExtendedCustomTextProvider(extendedCustomTextProvider: BCUiExtendedCustomTextProvider?)

    /**
     * Sets the custom loading view provider.
     * You may also use [BCUiSdk.setLoadingViewProvider]
     */
    internal abstract fun setLoadingViewProvider(loadingViewProvider: BCUiLoadingViewProvider)
}
