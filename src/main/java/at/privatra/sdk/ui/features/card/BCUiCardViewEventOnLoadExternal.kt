/*
 * Card event of type ALL carrying a URL to load externally.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiCardViewEventOnLoadExternal(
    val url: String,
) : BCUiCardViewEvent(BCUiEventType.ALL)
