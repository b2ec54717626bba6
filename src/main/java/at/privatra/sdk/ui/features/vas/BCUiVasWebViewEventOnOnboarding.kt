/*
 * Stateless VAS web-view event of type ALL, carrying no data.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.business.notification.BCUiEventType

object BCUiVasWebViewEventOnOnboarding : BCUiVasWebViewEvent(BCUiEventType.ALL)
