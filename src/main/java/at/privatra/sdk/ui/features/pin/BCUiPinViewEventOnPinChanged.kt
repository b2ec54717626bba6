package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The PIN change flow has ended.
 */
object BCUiPinViewEventOnPinChanged : BCUiPinViewEvent(BCUiEventType.ALL)
