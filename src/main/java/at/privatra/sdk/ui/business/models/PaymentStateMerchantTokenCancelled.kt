/*
 * Merchant-token cancellation state that carries only the PaymentModel it wraps.
 */
package at.privatra.sdk.ui.business.models

class PaymentStateMerchantTokenCancelled(paymentModel: PaymentModel) : PaymentState(paymentModel)
