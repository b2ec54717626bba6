package at.privatra.sdk.ui.business.models

/**
 * A vending machine's payment request with the actions that confirm or cancel it.
 */
data class BCUiBluebuyPaymentData(
    val amount: Int,
    val currencyCode: String?,
    val currencySymbol: String?,
    val merchant: String,
    val confirmedAction: (() -> Unit)? = null,
    val cancelledAction: (() -> Unit)? = null
)
