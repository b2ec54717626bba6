package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Asks the host app to authenticate the user, when the SDK does not show its PIN view.
 */
object BCUIPinViewEventOnNeedsAuthentication : BCUiPinViewEvent(BCUiEventType.ALL)
