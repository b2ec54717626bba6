/*
 * Sealed base for payment view events, whose instances and companion both report this base class's
 * simple name as the action name.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Base class of the payment view events.
 */
sealed class BCUiPaymentViewEvent(type: BCUiEventType) : BCUiEvent(type) {

    companion object {
        val actionName: String
            get() = className

        /**
         * Subclasses that don't override actionName report this base name, not their own.
         */
        private val className = BCUiPaymentViewEvent::class.java.simpleName
    }

    override val actionName: String = className
}
