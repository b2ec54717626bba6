/*
 * Base for PIN screen events whose action name is the simple name of BCUiPinViewEvent itself,
 * shared by every subclass and readable without an instance.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class BCUiPinViewEvent(type: BCUiEventType): BCUiEvent(type) {
    override val actionName: String get() = className

    companion object {
        private val className: String = BCUiPinViewEvent::class.java.simpleName
        fun getActionName() = className
    }
}
