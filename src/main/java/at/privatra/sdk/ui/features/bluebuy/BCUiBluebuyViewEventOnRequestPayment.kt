/*
 * Wraps Bluebuy payment data in a view event whose base is built with BCUiEventType.ALL.
 */
package at.privatra.sdk.ui.features.bluebuy

import at.privatra.sdk.ui.business.models.BCUiBluebuyPaymentData
import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiBluebuyViewEventOnRequestPayment(
    val paymentData: BCUiBluebuyPaymentData
) : BCUiBluebuyViewEvent(BCUiEventType.ALL) {
}
