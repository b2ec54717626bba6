package at.privatra.sdk.token

/**
 * An update of a merchant token, pushed by the payment service.
 */
data class BCMerchantTokenMessage(
    val id: Long,
    val cardId: String?,
    val headerMessage: String?,
    val footerMessage: String?,
    val state: BCMerchantTokenState?
)
