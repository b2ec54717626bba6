/*
 * Payment event holding a parameter string and the isOverlayWebView flag.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiVasWebViewEventOnPayment(
    val paymentParams: String,
    val isOverlayWebView: Boolean,
) : BCUiVasWebViewEvent(BCUiEventType.ALL)
