/*
 * Confirmation state that pairs the PaymentModel with a Long identifier.
 */
package at.privatra.sdk.ui.business.models

class PaymentStateConfirm(paymentModel: PaymentModel, val identifier: Long) : PaymentState(paymentModel)
