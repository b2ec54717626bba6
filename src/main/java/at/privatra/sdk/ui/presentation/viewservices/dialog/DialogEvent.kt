/*
 * Sealed base for dialog events; every subclass reports the simple class name DialogEvent as its
 * actionName, so all of them share one action name.
 */
package at.privatra.sdk.ui.presentation.viewservices.dialog

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class DialogEvent(type: BCUiEventType) : BCUiEvent(type) {

    companion object {

        val actionName: String = DialogEvent::class.java.simpleName
    }

    override val actionName: String = DialogEvent.actionName
}
