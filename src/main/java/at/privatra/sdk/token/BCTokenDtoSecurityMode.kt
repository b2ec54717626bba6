/*
 * Wraps the token data security mode read from the "mode" key of JSON text. isSignature checks
 * that mode against a constant.
 */
package at.privatra.sdk.token

import org.json.JSONObject

internal data class BCTokenDtoSecurityMode(val mode: String?) {
    companion object {
        fun fromJson(json: String?): BCTokenDtoSecurityMode? {
            if (json == null) {
                return null
            }
            JSONObject(json).apply {
                return BCTokenDtoSecurityMode(
                    mode = optNullableString("mode")
                )
            }
        }
        private const val TOKEN_DATA_SECURITY_MODE_SIGNATURE = "signature"
    }

    /**
     * The comparison is exact and case-sensitive: "signature" gives true, while "Signature" or a
     * null mode gives false.
     */
    val isSignature: Boolean
        get() = mode == TOKEN_DATA_SECURITY_MODE_SIGNATURE
}
