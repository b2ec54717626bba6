/*
 * Web-view event of type ALL that carries a loading progress value.
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiWebViewEventOnLoadingProgressChanged(val progress: Int) : BCUiWebViewEvent(BCUiEventType.ALL)
