/*
 * Resolves the text for a string resource, letting a custom text provider replace the bundled
 * string. getString maps the resource's entry name to a BCUICustomTextItem. If no constant
 * matches, it tries a BCUIExtendedCustomTextItem, but only when the token manager enables the
 * extended provider. The bundled string is the fallback in every case. The language is read once
 * from the first settings locale when the companion is first initialized.
 */
package at.privatra.sdk.ui.utils.strings

import android.content.Context
import androidx.annotation.StringRes
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.models.BCUiLanguage
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.provider.BCUICustomTextItem
import at.privatra.sdk.ui.features.provider.BCUIExtendedCustomTextItem
import at.privatra.sdk.ui.features.provider.BCUiCustomTextProvider
import at.privatra.sdk.ui.features.provider.BCUiExtendedCustomTextProvider
import at.privatra.sdk.ui.injection.KoinComponent
import org.koin.core.component.inject

class BCCustomStringUtil {
    companion object : KoinComponent {

        // resolved lazily through the SDK's own Koin
        private val providerRepository: ProviderRepository by inject()
        private val settingsRepository: SettingsRepository by inject()

        /**
         * Stays EN when the settings locale list is empty or when the uppercased language code
         * matches no BCUiLanguage constant.
         */
        private var language: BCUiLanguage = BCUiLanguage.EN

        /**
         * Runs once, on first use of the companion, so later locale changes are not picked up.
         */
        init {
            try {
                val languageIso: String = settingsRepository.locales[0].language
                language = BCUiLanguage.valueOf(languageIso.uppercase())
            } catch (e: Exception) {
            }
        }

        fun getString(context: Context, @StringRes resourceId: Int): String {
            var displayedText = context.getString(resourceId)
            // The entry name is the resource name without package and type, and it is matched
            // against enum constant names below.
            val resourceName = context.resources.getResourceEntryName(resourceId)
            val customTextProvider: BCUiCustomTextProvider? = providerRepository.customTextProvider

            // get text from customTextProvider if provided
            var textItem: BCUICustomTextItem? = null
            try {
                textItem = BCUICustomTextItem.valueOf(resourceName)
            } catch (e: Exception) {
            }

            // A name that matches a BCUICustomTextItem returns here even when no provider is set
            // or the provider returns null, so the extended provider is never asked for that name.
            if (textItem != null) {
                customTextProvider?.getLocalizedCustomText(textItem, language)?.let {
                    displayedText = it
                }
                return displayedText
            }

            // get text from extended custom text provider if provided
            val extendedCustomTextProvider: BCUiExtendedCustomTextProvider? = providerRepository.extendedCustomTextProvider

            var isEnabledExtendedCustomTextProvider: Boolean
            // Any failure while reading the token manager is treated as the extended provider
            // being disabled.
            try {
                isEnabledExtendedCustomTextProvider = BCTokenManager.Instance.get().isEnableExtendedCustomTextProvider
            } catch (e: Exception) {
                isEnabledExtendedCustomTextProvider = false
            }

            if (isEnabledExtendedCustomTextProvider && extendedCustomTextProvider != null) {
                var extendedTextItem: BCUIExtendedCustomTextItem? = null
                try {
                    extendedTextItem = BCUIExtendedCustomTextItem.valueOf(resourceName)
                } catch (e: Exception) {
                }
                if (extendedTextItem != null) {
                    extendedCustomTextProvider?.getLocalizedExtendedCustomText(extendedTextItem, language)?.let {
                        displayedText = it
                    }
                }
            }

            return displayedText
        }
    }
}
