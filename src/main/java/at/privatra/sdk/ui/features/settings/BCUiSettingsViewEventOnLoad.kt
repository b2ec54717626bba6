/*
 * Event asking for the page at url to be shown under title.
 */
package at.privatra.sdk.ui.features.settings

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiSettingsViewEventOnLoad(val title: String, val url: String): BCUiSettingsViewEvent(
    BCUiEventType.ALL) {
}
