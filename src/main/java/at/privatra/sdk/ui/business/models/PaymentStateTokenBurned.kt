/*
 * Token-burned payment state that carries only the PaymentModel it wraps.
 */
package at.privatra.sdk.ui.business.models

class PaymentStateTokenBurned(paymentModel: PaymentModel) : PaymentState(paymentModel)
