/*
 * Webview event that carries one BCUiError and is created with event type ALL.
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiWebViewEventOnError(val errorType: BCUiError) :
    BCUiWebViewEvent(BCUiEventType.ALL)
