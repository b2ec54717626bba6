/*
 * Builds and configures the UI SDK. createInstance constructs the object and runs initialize,
 * which sets up the token and Bluetooth managers from one BCUiConfig, starts the injection
 * modules, stores the config and registers the default loading view. After that, the setter
 * overrides route each host-supplied provider into ProviderRepository and each user preference
 * into UserRepository. Host and URL scheme changes are written into the stored config. The
 * repositories are injected lazily, so the code reads them only after initialize has run
 * InjectionModules.init.
 */
package at.privatra.sdk.ui.business

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate

import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCCustomLegalProvider
import at.privatra.sdk.token.BCDomain
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.models.toBluetoothEnvironment
import at.privatra.sdk.ui.business.models.toTokenEnvironment
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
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
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.locale.LocaleProvider
import org.koin.core.component.inject

/**
 * The internal UI SDK Implementation class.
 *
 * Use [createInstance] to get a correct instance of this class.
 *
 * @property settingsRepository the settings of the SDK. Automatically injected.
 * @property userRepository settings specific of the user.
 * Automatically injected.
 */
internal class BCUiSdkImpl : BCUiSdk(), KoinComponent {

    /**
     * Each injected field is a lazy Koin delegate, resolved on its first read; in initialize the
     * first such read comes after InjectionModules.init(context).
     */
    private val settingsRepository: SettingsRepository by inject()
    private val userRepository: UserRepository by inject()
    /**
     * Holds every provider passed to the set...Provider overrides below; each setter replaces the
     * value stored before it.
     */
    private val providerRepository: ProviderRepository by inject()
    /**
     * Default loading view resolved from injection; initialize registers it, and a later
     * setLoadingViewProvider call from the host overwrites it.
     */
    private val loadingViewProvider: BCUiLoadingViewProvider by inject()

    /**
     * The order of steps matters: the token and Bluetooth managers are set up from the raw context
     * and config before injection starts, and the repositories are touched only afterwards. One
     * sdkEnvironment drives both managers through separate mapping functions.
     */
    fun initialize(context: Application, config: BCUiConfig, provider: BCCustomLegalProvider?) {
        val sdkEnvironment = config.sdkEnvironment

        // All three reset callbacks are empty, so token resets and token errors get no handling
        // here. The legal provider may be null. A staging endpoint from the config applies to
        // STAGING only.
        BCTokenManager.Instance.init(
            context,
            sdkEnvironment.toTokenEnvironment(),
            object : BCTokenManager.BCTokenResetCallback {

                override fun onReset() {
                    // currently not needed
                }

                override fun onError(e: BCTokenException) {
                    // currently not needed
                }

                override fun onResetInvalidKeystore() {
                    // currently not needed
                }
            },
            BCDomain.BCE,
            config.stagingEndpoint
        ).setCustomLegalProvider(provider)

        // Gets the same environment, mapped to the Bluetooth type, and the same staging endpoint
        // as the token manager, so both managers are configured from identical config values.
        BCBluetoothManager.Instance.init(
            context,
            sdkEnvironment.toBluetoothEnvironment(),
            config.stagingEndpoint
        )

        InjectionModules.init(context)

        // Must be stored before setSdkHost or setUrlScheme is used, because those two setters
        // write into this config rather than replacing it.
        settingsRepository.config = config

        LocaleProvider.initialize(context)
        // Goes through the public setter, so the default lands in providerRepository exactly as a
        // host-supplied loading view would.
        setLoadingViewProvider(loadingViewProvider)

        // Only the false case acts, forcing the app-wide night mode to light. When dark mode is
        // supported, whatever night mode the app already set is left unchanged.
        if (!config.appSupportsDarkMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    override fun setBluetoothProvider(bluetoothProvider: BCUiBluetoothProvider) {
        providerRepository.bluetoothProvider = bluetoothProvider
    }

    override fun setCameraProvider(cameraProvider: BCUiCameraProvider) {
        providerRepository.cameraProvider = cameraProvider
    }

    override fun setCardProvider(cardProvider: BCUiCardProvider) {
        providerRepository.cardProvider = cardProvider
    }

    /**
     * Nullable setters such as this one accept null and store it as the provider. The non-null
     * ones (bluetooth, camera, card, custom layout, loading view and location) can only be
     * replaced with another instance.
     */
    override fun setContextProvider(contextProvider: BCUiContextProvider?) {
        providerRepository.contextProvider = contextProvider
    }

    override fun setCustomImageProvider(customImageProvider: BCUiCustomImageProvider?) {
        providerRepository.customImageProvider = customImageProvider
    }

    override fun setCustomLayoutProvider(customLayoutProvider: BCUiCustomLayoutProvider) {
        providerRepository.customLayoutProvider = customLayoutProvider
    }

    override fun setCustomOnboardingProvider(customOnboardingProvider: BCUiCustomOnboardingProvider?) {
        providerRepository.customOnboardingProvider = customOnboardingProvider
    }

    override fun setCustomTextProvider(customTextProvider: BCUiCustomTextProvider?) {
        providerRepository.customTextProvider = customTextProvider
    }

    override fun setExtendedCustomTextProvider(extendedCustomTextProvider: BCUiExtendedCustomTextProvider?) {
        providerRepository.extendedCustomTextProvider = extendedCustomTextProvider
    }

    override fun setLoadingViewProvider(loadingViewProvider: BCUiLoadingViewProvider) {
        providerRepository.loadingViewProvider = loadingViewProvider
    }

    override fun setLocationProvider(locationProvider: BCUiLocationProvider) {
        providerRepository.locationProvider = locationProvider
    }

    /**
     * The preference setters from here on write to userRepository, not providerRepository.
     */
    override fun setPinHandlingMode(pinHandlingMode: BCUiPinHandlingMode) {
        userRepository.pinHandlingMode = pinHandlingMode
    }

    override fun setPlaySound(playSound: Boolean) {
        userRepository.canPlaySound = playSound
    }

    /**
     * Changes the config held by settingsRepository in place, so it depends on initialize having
     * stored a config first.
     */
    override fun setSdkHost(sdkHost: String) {
        settingsRepository.config.sdkHost = sdkHost
    }

    override fun setSettingsProvider(settingsProvider: BCUiSettingsProvider?) {
        providerRepository.settingsProvider = settingsProvider
    }

    override fun setUrlScheme(urlScheme: String?) {
        settingsRepository.config.urlScheme = urlScheme
    }

    override fun setUseBiometrics(useBiometrics: Boolean) {
        userRepository.useBiometrics = useBiometrics
    }

    override fun setVibrate(vibrate: Boolean) {
        userRepository.canVibrate = vibrate
    }

    companion object {
        /**
         * Create an [BCUiSdk] instance.
         *
         * @param context an android Application context.
         * @param config the configuration information for the SDK.
         * @param provider the custom legal provider of the SDK.
         *
         * @returns a [BCUiSdk] instance.
         */
        fun createInstance(
            context: Application,
            config: BCUiConfig,
            provider: BCCustomLegalProvider?
        ): BCUiSdk {
            // The constructor only sets up lazy injected fields, so the object is not ready until
            // initialize runs; createInstance performs both steps in that order.
            val result = BCUiSdkImpl()
            result.initialize(context, config, provider)

            return result
        }
    }
}
