package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The PIN info button was pressed.
 */
object BCUiPinViewEventOnShowPinInfo : BCUiPinViewEvent(BCUiEventType.ALL)
