/*
 * Internal card event carrying the result URL of a VAS mini app.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUICardViewEventOnVASMiniAppResult(val resultUrl: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)
