package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * A new PIN was set up and the wallet registered.
 */
object BCUiPinViewEventOnPinCreated : BCUiPinViewEvent(BCUiEventType.ALL)
