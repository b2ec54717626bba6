/*
 * Sealed event family whose action name is the base class's simple name, inherited by subclasses
 * and readable from the companion.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class BCUiVasWebViewEvent(type: BCUiEventType) : BCUiEvent(type) {
    override val actionName = defaultActionName

    companion object {
        val actionName
            get() = defaultActionName

        private val defaultActionName: String = BCUiVasWebViewEvent::class.java.simpleName
    }
}
