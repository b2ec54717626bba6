package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The biometrics key of the number pad was pressed.
 */
object BCUiPinViewEventOnBiometrics : BCUiPinViewEvent(BCUiEventType.INTERNAL)
