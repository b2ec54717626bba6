/*
 * Base for bluebuy view events. All subclasses share one action name, which the companion also
 * exposes statically without an instance.
 */
package at.privatra.sdk.ui.features.bluebuy

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class BCUiBluebuyViewEvent(eventType: BCUiEventType) : BCUiEvent(eventType) {

    companion object {
        val actionName
            get() = "BCUiBluebuyViewEvent"
    }

    override val actionName = BCUiBluebuyViewEvent.actionName

}
