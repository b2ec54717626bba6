/*
 * Card event of type ALL with an optional title and URL, both defaulting to null.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiCardViewEventOnOnboarding(
    val title: String? = null,
    val url: String? = null
) : BCUiCardViewEvent(BCUiEventType.ALL)
