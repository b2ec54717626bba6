/*
 * Merchant-token revoked state that carries only the PaymentModel it wraps.
 */
package at.privatra.sdk.ui.business.models

class PaymentStateMerchantTokenRevoked(paymentModel: PaymentModel) : PaymentState(paymentModel)
