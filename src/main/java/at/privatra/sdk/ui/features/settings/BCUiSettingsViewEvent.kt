/*
 * Base class for the settings screen's notification events, which are posted for all event types.
 */
package at.privatra.sdk.ui.features.settings

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

internal sealed class BCUiSettingsViewEvent(type: BCUiEventType): BCUiEvent(type) {
    companion object {
        private val tagName: String = BCUiSettingsViewEvent::class.java.simpleName

        fun getActionName() : String {
            return tagName
        }
    }

    /**
     * Every subclass reports the base class's simple name, the same value that getActionName
     * returns.
     */
    override val actionName: String = tagName
}
