package at.privatra.sdk.token

/**
 * The retailer an app switch comes from.
 */
data class BCRetailer(
    val backgroundColor: String?,
    val logoUrl: String?,
    val displayName: String?
)
