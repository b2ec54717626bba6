/*
 * Sealed base for webview events; each instance reports the base class's simple name as its action
 * name.
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The base event structure for all webview-related events.
 *
 */
sealed class BCUiWebViewEvent(type: BCUiEventType) : BCUiEvent(type) {
    override val actionName: String = TAG

    companion object {
        private val TAG = BCUiWebViewEvent::class.java.simpleName

        /**
         * Same value, readable without an instance.
         */
        val actionName: String
            get() = TAG
    }
}
