/*
 * Base for bottom sheet events: it fixes actionName to a single constant, and the companion
 * exposes that same name without needing an instance.
 */
package at.privatra.sdk.ui.features.bottomsheet

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

internal abstract class BottomSheetViewEvent(type: BCUiEventType) : BCUiEvent(type) {

    override val actionName = defaultActionName

    companion object {

        private const val defaultActionName = "BottomSheetViewEvent"

        val actionName
            get() = defaultActionName
    }
}
