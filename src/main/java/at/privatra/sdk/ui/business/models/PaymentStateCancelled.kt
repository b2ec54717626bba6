/*
 * Cancelled payment state that carries only the PaymentModel it wraps.
 */
package at.privatra.sdk.ui.business.models

class PaymentStateCancelled(paymentModel: PaymentModel) : PaymentState(paymentModel)
