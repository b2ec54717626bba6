/*
 * Base for card screen events: it fixes actionName to a single constant, and the companion exposes
 * that same name without needing an instance.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

internal abstract class BCUiCardViewEvent(type: BCUiEventType) : BCUiEvent(type) {

    override val actionName = defaultActionName

    companion object {

        private const val defaultActionName = "BCUiCardViewEvent"

        val actionName
            get() = defaultActionName
    }
}
