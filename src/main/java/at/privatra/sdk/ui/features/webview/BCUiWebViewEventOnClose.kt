/*
 * Stateless web-view event of type ALL, visible only inside the module.
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal object BCUiWebViewEventOnClose : BCUiWebViewEvent(BCUiEventType.ALL)
