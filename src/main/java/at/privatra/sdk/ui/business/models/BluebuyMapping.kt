package at.privatra.sdk.ui.business.models

import at.privatra.sdk.bluetooth.BCVendingMachine

/**
 * This extension will create a [BCUiBluebuyPaymentData] from a [BCVendingMachine]
 *
 * @return BCUiBluebuyPaymentData
 */
fun BCVendingMachine.toPaymentData(
    confirmedAction: (() -> Unit)? = null,
    cancelledAction: (() -> Unit)? = null
): BCUiBluebuyPaymentData {
    // Only amount, currency and merchant come from the machine; the confirm and cancel actions are
    // optional and stay null unless given.
    return BCUiBluebuyPaymentData(
        this.amount,
        this.currency,
        null,
        this.merchant,
        confirmedAction,
        cancelledAction
    )
}

/**
 * This extension will map an [BCUiBluebuyPaymentData] to a [PaymentModel]
 *
 * @return [PaymentModel]
 */
fun BCUiBluebuyPaymentData.toPaymentModel(error: BCUiError? = null) = PaymentModel(
    amount = this.amount,
    currency = Currency(currencyCode = this.currencyCode ?: "EUR", currencySymbol = this.currencySymbol),
    merchant = this.merchant,
    error = error?.message,
    confirmedAction = this.confirmedAction,
    cancelledAction = this.cancelledAction
)

/**
 * Transforms a [BCUiError] into a [PaymentModel], using the given payment data if there is any.
 */
fun PaymentModel.Companion.withError(error: BCUiError, data: BCUiBluebuyPaymentData?): PaymentModel {
    // Without payment data there is no amount to show, so Int.MIN_VALUE and an empty merchant name
    // fill the model while the error message is kept.
    return if (data == null) {
        PaymentModel(
            amount = Int.MIN_VALUE,
            currency = Currency(),
            merchant = "",
            error = error.message
        )
    } else {
        data.toPaymentModel(error)
    }
}
