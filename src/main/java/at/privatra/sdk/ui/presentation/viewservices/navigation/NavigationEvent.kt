/*
 * Sealed base of navigation events, each built with a BCUiEventType.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class NavigationEvent(type: BCUiEventType) : BCUiEvent(type) {

    companion object {

        val actionName: String = NavigationEvent::class.java.simpleName
    }

    /**
     * Every subclass reports the same actionName: the simple class name of NavigationEvent, read
     * from the companion.
     */
    override val actionName: String = NavigationEvent.actionName
}
