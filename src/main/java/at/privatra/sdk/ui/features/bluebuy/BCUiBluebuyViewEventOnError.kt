/*
 * Bluebuy error event carrying the error and, when known, the payment data; it is tagged with
 * event type ALL.
 */
package at.privatra.sdk.ui.features.bluebuy

import at.privatra.sdk.ui.business.models.BCUiBluebuyPaymentData
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiBluebuyViewEventOnError(
    val error: BCUiError,
    val paymentData: BCUiBluebuyPaymentData? = null
) : BCUiBluebuyViewEvent(BCUiEventType.ALL)
