package at.privatra.sdk.ui.business.models

/**
 * A vending machine's payment request with the actions that confirm or cancel it. A "bb" machine has no merchant
 * until a vend succeeds; its merchant reads as empty until then.
 */
data class BCUiBluebuyPaymentData(
    val amount: Int,
    val currencyCode: String?,
    val currencySymbol: String?,
    private val merchantName: String?,
    val confirmedAction: (() -> Unit)? = null,
    val cancelledAction: (() -> Unit)? = null
) {
    val merchant: String get() = merchantName.orEmpty()
}
