package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The "forgot PIN" button was pressed.
 */
object BCUiPinViewEventOnPinForgot : BCUiPinViewEvent(BCUiEventType.ALL)
