/*
 * Sealed base for product-chooser events; each subclass shares one action name, this base type's
 * simple class name, not its own.
 */
package at.privatra.sdk.ui.features.bluebuy.product

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Base class for view events
 */
internal sealed class ChooseProductViewEvent(
    type: BCUiEventType,
) :
    BCUiEvent(type) {
    override val actionName: String = Companion.actionName

    companion object {
        val actionName: String = ChooseProductViewEvent::class.java.simpleName
    }
}
