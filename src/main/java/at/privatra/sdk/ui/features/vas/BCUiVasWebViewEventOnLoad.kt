/*
 * Load event holding a URL and a loadExternal flag that defaults to false.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiVasWebViewEventOnLoad(
    val url: String,
    val loadExternal: Boolean = false,
) : BCUiVasWebViewEvent(BCUiEventType.ALL)
