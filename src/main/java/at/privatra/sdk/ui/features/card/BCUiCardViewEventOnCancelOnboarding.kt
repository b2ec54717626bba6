/*
 * Card event of type ALL naming the card for a cancel-onboarding action.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiCardViewEventOnCancelOnboarding(
    val cardId: String
) : BCUiCardViewEvent(BCUiEventType.ALL)
