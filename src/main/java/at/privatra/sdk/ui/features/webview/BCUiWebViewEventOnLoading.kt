/*
 * Web-view event of type ALL that carries whether a page is loading.
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiWebViewEventOnLoading(val isLoading: Boolean) : BCUiWebViewEvent(BCUiEventType.ALL)
