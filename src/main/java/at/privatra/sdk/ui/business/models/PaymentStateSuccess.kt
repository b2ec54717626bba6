/*
 * Success state over a PaymentModel, with a merchant-token flag that defaults to false.
 */
package at.privatra.sdk.ui.business.models

class PaymentStateSuccess(paymentModel: PaymentModel, val isMerchantTokenState: Boolean = false) : PaymentState(paymentModel)
