package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Event for opening the pin view
 */
class BCUiPaymentViewEventOnOpenPinView(
    /**
     * Provides a hint as to whether the pin view was called to change the pin.
     */
    val changePin: Boolean = false,
    /**
     * Provides a hint as to whether the pin view was called to switch biometric confirmation.
     */
    val useBiometrics: Boolean = false,
) : BCUiPaymentViewEvent(BCUiEventType.ALL)
