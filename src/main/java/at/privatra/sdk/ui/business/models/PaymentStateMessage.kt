/*
 * Payment state whose overlay is a PaymentMessageModel rather than a PaymentModel.
 */
package at.privatra.sdk.ui.business.models

class PaymentStateMessage(paymentMessageModel: PaymentMessageModel) : PaymentState(paymentMessageModel)
