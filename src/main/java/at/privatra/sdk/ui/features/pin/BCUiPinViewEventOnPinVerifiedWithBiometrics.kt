package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Biometrics unlocked the wallet.
 */
object BCUiPinViewEventOnPinVerifiedWithBiometrics : BCUiPinViewEvent(BCUiEventType.ALL)
