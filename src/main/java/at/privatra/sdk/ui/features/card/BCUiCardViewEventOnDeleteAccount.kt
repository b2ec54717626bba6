/*
 * Card event of type ALL carrying the card id for account deletion.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiCardViewEventOnDeleteAccount(val cardId: String) :
    BCUiCardViewEvent(BCUiEventType.ALL)
