/*
 * Turns the card menu into flat lists of header and cell rows, and forwards row taps as
 * notifications. cardMenu must be set before any getter runs, and each getter builds a new list
 * from it. Wallet headers use the repository's custom text in the chosen language when it exists.
 * Card headers use the section's display name.
 */
package at.privatra.sdk.ui.features.settings

import android.app.Application
import android.view.View
import androidx.lifecycle.ViewModel
import at.privatra.sdk.token.BCCardMenu
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiLanguage
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.provider.BCUICustomTextItem
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import java.util.LinkedList
import java.util.Locale

internal class BCUiSettingsViewModel(private val context: Application,
                            private val notificationRepository: NotificationRepository,
                            private val providerRepository: ProviderRepository,
                            private val settingsRepository: SettingsRepository): ViewModel() {

    lateinit var cardMenu: BCCardMenu

    fun onLoad(title: String?, url: String?) {
        url?.run {
            // A tap without a url posts nothing, and a null title falls back to the default
            // settings title string.
            notificationRepository.post(BCUiSettingsViewEventOnLoad(title ?: context.getString(R.string.bcui_settings_title), this))
        }
    }

    fun getCardSectionVisibility(): Int {
        return if (cardMenu.cardSection == null) View.GONE else View.VISIBLE
    }

    fun getWalletSectionVisibility(): Int {
        return if (cardMenu.walletSection == null) View.GONE else View.VISIBLE
    }

    fun getWalletItems(): LinkedList<SettingsItem> {
        val list = LinkedList<SettingsItem>()

        // Wallet
        cardMenu.walletSection?.let {
            // The first locale's language code is upper-cased, so "de" looks up the constant DE.
            // Any failure, including no matching constant, falls back to EN.
            val language = try {
                BCUiLanguage.valueOf(settingsRepository.locales[0].language.uppercase(Locale.ROOT))
            } catch (e: Exception) {
                BCUiLanguage.EN
            }

            // The title falls back from custom text to the section's display name, then to an
            // empty string.
            val title = providerRepository.customTextProvider?.getLocalizedCustomText(
                BCUICustomTextItem.bcui_settings_wallet_title,
                language
            ) ?: cardMenu.walletSection?.displayName ?: ""

            val placeHolder = context.getCustomString(R.string.bcui_cardmenu_walletPlaceholder)
            // The unique id, or an empty string if it is null, fills the format argument of the
            // placeholder resource.
            val placeHolderText = String.format(placeHolder,
                cardMenu.walletSection?.uniqueId ?: "")
            list.add(SettingsHeaderItem(title, placeHolderText))
        }
        // Cells follow the single wallet header. A null wallet section or item list adds nothing.
        cardMenu.walletSection?.items?.map {item -> SettingsCellItem(item) }?.run {
            list.addAll(this)
        }

        return list
    }

    fun getCardItems(): LinkedList<SettingsItem> {
        val list = LinkedList<SettingsItem>()

        // Card
        cardMenu.cardSection?.forEach {section ->
            val cardTitle = section.displayName ?: ""
            val placeHolder = context.getCustomString(R.string.bcui_cardmenu_cardPlaceholder)
            val placeHolderText = String.format(placeHolder,
                section.uniqueId ?: "")
            list.add(SettingsHeaderItem(cardTitle, placeHolderText))
            // Each section's header is followed by its own cells, so several sections give header,
            // cells, header, cells.
            section.items?.map { item -> SettingsCellItem(item) }?.run {
                list.addAll(this)
            }
        }

        return list
    }
}
