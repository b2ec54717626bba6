/*
 * Base class for events emitted by the tutorial screen. Every subclass reports the same action
 * name, the simple name of this base class.
 */
package at.privatra.sdk.ui.features.tutorial

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class BCUiTutorialEvent(type: BCUiEventType) :
    BCUiEvent(type) {
    override val actionName: String
        get() = CLASS_NAME

    companion object {
        private val CLASS_NAME = BCUiTutorialEvent::class.java.simpleName

        /**
         * Gives the same name as actionName without an instance, so listeners can match tutorial
         * events by name.
         */
        fun getActionName(): String = CLASS_NAME
    }
}
