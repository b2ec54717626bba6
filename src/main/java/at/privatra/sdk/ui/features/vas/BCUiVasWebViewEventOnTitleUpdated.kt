/*
 * Title update event carrying a single non-null title string.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiVasWebViewEventOnTitleUpdated(val title: String) : BCUiVasWebViewEvent(BCUiEventType.ALL)
