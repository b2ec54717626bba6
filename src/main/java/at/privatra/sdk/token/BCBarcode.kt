package at.privatra.sdk.token

/**
 * The online barcode of a card: its long code, the short code (null when the service gives none),
 * its validity in seconds and its barcode type.
 */
data class BCBarcode(
    val onlineLongCode: String?,
    val shortCode: String?,
    val validity: Int?,
    val type: Int
)
