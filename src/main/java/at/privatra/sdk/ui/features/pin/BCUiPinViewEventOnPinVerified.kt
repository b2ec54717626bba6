package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The entered PIN unlocked the wallet.
 */
object BCUiPinViewEventOnPinVerified : BCUiPinViewEvent(BCUiEventType.ALL)
