/*
 * Converts the UI configuration between a nested JSON shape and this flat data class. fromJson
 * reads the "vas", "external_callbacks" and "card"/"header" objects, mapping each key to one
 * constructor argument and defaulting any missing boolean to true. toJson writes the same keys
 * into the same nesting, so fromJson(toJson()) yields an equal instance.
 */
package at.privatra.sdk.token

import org.json.JSONException
import org.json.JSONObject

/**
 * SDK internal data class holding the UI configuration settings, convertible from and to JSON.
 */
data class BCUiSdkConfig(
    val isCardHeader: Boolean,
    val isCardHeaderCameraButton: Boolean,
    val isCardHeaderOverflowMenu: Boolean,
    val isCardHeaderLogo: Boolean,
    val isCardBoarder: Boolean,
    val isDefaultCard: Boolean,
    val isCardCallback: Boolean,
    val isWebViewCallback: Boolean,
    val isVasView: Boolean,
    val appType: AppType
) {
    /**
     * USER_SCAN doubles as the fallback whenever "app_type" does not match MERCHANT_SCAN.
     */
    enum class AppType { MERCHANT_SCAN, USER_SCAN }

    companion object {

        /**
         * Deserialize [BCUiSdkConfig] from JSON String. If null, null is returned.
         */
        @Throws(JSONException::class)
        fun fromJson(json: String?): BCUiSdkConfig? {
            if (json == null) return null

            val jo = JSONObject(json)
            // getJSONObject throws JSONException if "vas", "external_callbacks", "card" or
            // "card.header" is absent, so only the leaf values are optional.
            val vas = jo.getJSONObject("vas")
            val callbacks = jo.getJSONObject("external_callbacks")
            val cardHeader = jo.getJSONObject("card").getJSONObject("header")
            val card = jo.getJSONObject("card")

            // Argument order must match the constructor; app_type is compared ignoring case, so
            // "merchant_scan" gives MERCHANT_SCAN while "" or any other value gives USER_SCAN.
            return BCUiSdkConfig(
                cardHeader.optBoolean("is_enabled", true),
                cardHeader.optBoolean("show_camera", true),
                card.optBoolean("show_settings_icon", true),
                cardHeader.optBoolean("show_logo", true),
                card.optBoolean("is_border_shadow_enabled", true),
                card.optBoolean("show_default_card", true),
                callbacks.optBoolean("notify_on_payment_result", true),
                callbacks.optBoolean("notify_on_card_settings_loading", true),
                vas.optBoolean("is_enabled", true),
                if (jo.optString("app_type", "").equals("MERCHANT_SCAN", ignoreCase = true)) AppType.MERCHANT_SCAN else AppType.USER_SCAN
            )
        }
    }

    /**
     * Serialize [BCUiSdkConfig] into JSON String.
     */
    fun toJson(): String {
        val jsonObject = JSONObject()
        jsonObject.put("vas", JSONObject().apply {
            put("is_enabled", isVasView)
        })
        jsonObject.put("external_callbacks", JSONObject().apply {
            put("notify_on_payment_result", isCardCallback)
            put("notify_on_card_settings_loading", isWebViewCallback)
        })
        jsonObject.put("card", JSONObject().apply {
            // The overflow-menu flag lives on "card", not inside "header", matching where fromJson
            // reads it.
            put("show_settings_icon", isCardHeaderOverflowMenu)
            put("is_border_shadow_enabled", isCardBoarder)
            put("show_default_card", isDefaultCard)
            put("header", JSONObject().apply {
                put("is_enabled", isCardHeader)
                put("show_camera", isCardHeaderCameraButton)
                put("show_logo", isCardHeaderLogo)
            })
        })
        // Writes the enum name, which fromJson maps back by its case-insensitive comparison.
        jsonObject.put("app_type", appType.name)

        return jsonObject.toString()
    }
}
