/*
 * Sealed base for payment states, each wrapping the overlay model passed to its constructor.
 */
package at.privatra.sdk.ui.business.models

sealed class PaymentState(val paymentOverlayModel: PaymentOverlayModel)
