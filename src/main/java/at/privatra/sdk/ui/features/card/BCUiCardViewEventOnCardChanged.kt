/*
 * Card event of type ALL carrying the id of the changed card.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiCardViewEventOnCardChanged(val cardId: String) :
    BCUiCardViewEvent(BCUiEventType.ALL)
