/*
 * Settings list entry holding the display name and unique id shown in the header row.
 */
package at.privatra.sdk.ui.features.settings

internal class SettingsHeaderItem(val displayName: String, val uniqueId: String) : SettingsItem()
