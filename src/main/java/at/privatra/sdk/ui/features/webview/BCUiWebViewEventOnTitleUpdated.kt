/*
 * Webview event carrying a page title, created with event type ALL.
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiWebViewEventOnTitleUpdated(val title: String) :
    BCUiWebViewEvent(BCUiEventType.ALL)
