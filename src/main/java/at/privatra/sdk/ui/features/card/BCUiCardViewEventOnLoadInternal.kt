/*
 * Card event of type ALL carrying a title and a URL for internal loading.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiCardViewEventOnLoadInternal(
    val title: String,
    val url: String,
) : BCUiCardViewEvent(BCUiEventType.ALL)
