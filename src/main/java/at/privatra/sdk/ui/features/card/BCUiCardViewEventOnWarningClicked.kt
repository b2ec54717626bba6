/*
 * Internal card event for a warning click; forceHide defaults to false.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiCardViewEventOnWarningClicked(val forceHide: Boolean = false) : BCUiCardViewEvent(BCUiEventType.INTERNAL)
