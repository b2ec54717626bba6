/*
 * Internal, payload-free singleton card view event constructed with event type INTERNAL.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal object BCUICardViewEventOnTokenBurned : BCUiCardViewEvent(BCUiEventType.INTERNAL)
