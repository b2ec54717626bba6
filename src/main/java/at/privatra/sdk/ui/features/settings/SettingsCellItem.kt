/*
 * Row that wraps one card menu section item, shown as a settings cell.
 */
package at.privatra.sdk.ui.features.settings

import at.privatra.sdk.token.BCCardMenuSectionItem

internal class SettingsCellItem(val sectionItem: BCCardMenuSectionItem): SettingsItem()
