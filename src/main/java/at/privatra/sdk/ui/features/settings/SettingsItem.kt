/*
 * Sealed root for settings list entries such as SettingsHeaderItem.
 */
package at.privatra.sdk.ui.features.settings

internal sealed class SettingsItem
