/*
 * Error event holding a BCUiError value, constructed with event type ALL.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiVasWebViewEventOnError(val errorType: BCUiError) : BCUiVasWebViewEvent(BCUiEventType.ALL)
