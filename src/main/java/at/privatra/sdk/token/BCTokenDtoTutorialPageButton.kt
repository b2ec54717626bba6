/*
 * Parses one tutorial button from a JSON string; the tutorial page parser calls it for its primary
 * and secondary button entries.
 */
package at.privatra.sdk.token

import org.json.JSONObject

internal data class BCTokenDtoTutorialPageButton(
    val title: String,
    val backgroundColor: String?,
    val fontColor: String?,
    val url: String?,
    val action: BCTokenDtoTutorialButtonAction
) {

    companion object {
        fun fromJson(jsonString: String?): BCTokenDtoTutorialPageButton? {
            if (jsonString == null) return null
            val json = JSONObject(jsonString)
            try {
                // Both "action" and "label" are required: a null from byValue returns null at
                // once, and a missing key throws a JSONException that the catch maps to null.
                val action = BCTokenDtoTutorialButtonAction.byValue(json.getString("action")) ?: return null
                return BCTokenDtoTutorialPageButton(
                    title = json.getString("label"),
                    url = getNullableString(json, "url"),
                    fontColor = getNullableString(json, "font_color"),
                    backgroundColor = getNullableString(json, "background_color"),
                    action = action
                )
            } catch (e: Exception) {
                return null
            }
        }
    }

}
