/*
 * Card event of type ALL carrying a deep link URL to load.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiCardViewEventOnLoadDeepLink(
    val url: String,
) : BCUiCardViewEvent(BCUiEventType.ALL)
