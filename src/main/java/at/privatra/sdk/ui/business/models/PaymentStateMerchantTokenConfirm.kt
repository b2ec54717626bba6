/*
 * Merchant-token confirmation state: a PaymentModel plus a Long identifier and confirmation
 * message text.
 */
package at.privatra.sdk.ui.business.models

class PaymentStateMerchantTokenConfirm(paymentModel: PaymentModel, val identifier: Long, val confirmMessage: String) : PaymentState(paymentModel)
