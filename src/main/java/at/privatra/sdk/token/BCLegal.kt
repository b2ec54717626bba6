/*
 * Holds a versioned pair of legal document URLs and converts it to and from JSON of the form
 * {"version": n, "legal": {"terms_and_conditions_url": ..., "data_privacy_url": ...}}. toJson and
 * fromJson use the same key constants, so their output and input match.
 */
package at.privatra.sdk.token

import org.json.JSONException
import org.json.JSONObject

data class BCLegal(
    val version: Int,
    val termsAndConditionsUrl: String,
    val dataPrivacyUrl: String
) {
    fun toJson(): String {
        val legalJson = JSONObject()
        legalJson.put(LEGAL_TERMS_AND_CONDITIONS_URL, termsAndConditionsUrl)
        legalJson.put(LEGAL_DATA_PRIVACY_URL, dataPrivacyUrl)

        val legalMainJson = JSONObject()
        legalMainJson.put(LEGAL_VERSION, version)
        legalMainJson.put(LEGAL, legalJson)

         return legalMainJson.toString()
    }

    companion object {
        private const val LEGAL_VERSION = "version"

        private const val LEGAL = "legal"
        private const val LEGAL_TERMS_AND_CONDITIONS_URL = "terms_and_conditions_url"
        private const val LEGAL_DATA_PRIVACY_URL = "data_privacy_url"

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(json: String?): BCLegal? {
            // A null string gives null. A missing "legal" object throws JSONException, while a
            // missing version or URL falls back to optInt/optString defaults instead of failing.
            return json?.let {
                val jsonObject = JSONObject(it)
                val jsonLegal = jsonObject.getJSONObject(LEGAL)
                BCLegal(
                    jsonObject.optInt(LEGAL_VERSION),
                    jsonLegal.optString(LEGAL_TERMS_AND_CONDITIONS_URL),
                    jsonLegal.optString(LEGAL_DATA_PRIVACY_URL)
                )
            }
        }
    }
}
