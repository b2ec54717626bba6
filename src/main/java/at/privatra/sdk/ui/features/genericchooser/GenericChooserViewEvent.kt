package at.privatra.sdk.ui.features.genericchooser

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * View event base class for all view events in this feature
 */
internal abstract class GenericChooserViewEvent(
    type: BCUiEventType
) : BCUiEvent(type) {

    /**
     * Every subclass reports this same name.
     */
    override val actionName: String
        get() = SIMPLE_NAME

    companion object {
        private const val SIMPLE_NAME = "GenericChooserViewEvent"
        /**
         * Gives the same name without an instance, so listeners can match events by it.
         */
        val actionName: String
            get() = SIMPLE_NAME
    }
}
