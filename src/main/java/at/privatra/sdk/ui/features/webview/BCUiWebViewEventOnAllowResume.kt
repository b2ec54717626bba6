/*
 * Web-view event of type ALL that carries whether resuming is allowed.
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiWebViewEventOnAllowResume(val isResumeAllowed: Boolean) : BCUiWebViewEvent(BCUiEventType.ALL)
