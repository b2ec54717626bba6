package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The settings button of the PIN view was pressed.
 */
object BCUiPinViewEventOnSettings : BCUiPinViewEvent(BCUiEventType.ALL)
