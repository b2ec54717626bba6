/*
 * Wraps the optional "webview_url" value of a JSON object; a null input string gives a null
 * result.
 */
package at.privatra.sdk.token

import org.json.JSONObject

data class BCTokenDtoWebViewUrl(
    val url: String?
) {

    companion object {
        fun fromJson(jsonString: String?): BCTokenDtoWebViewUrl? {
            if (jsonString == null) return null
            val json = JSONObject(jsonString)
            return BCTokenDtoWebViewUrl(url = getNullableString(json, "webview_url"))
        }
    }

}
