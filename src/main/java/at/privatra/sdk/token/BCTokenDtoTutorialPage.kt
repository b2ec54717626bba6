/*
 * Builds a tutorial page from a JSON string, reading title, colours, body text, image URL and up
 * to two nested buttons that are handed as strings to BCTokenDtoTutorialPageButton.fromJson for
 * parsing.
 */
package at.privatra.sdk.token

import org.json.JSONObject

internal data class BCTokenDtoTutorialPage(
    val title: String,
    val titleColor: String?,
    val message: String,
    val imageUrl: String?,
    val fontColor: String?,
    val primaryButton: BCTokenDtoTutorialPageButton?,
    val secondaryButton: BCTokenDtoTutorialPageButton?
) {

    companion object {
        fun fromJson(jsonString: String?): BCTokenDtoTutorialPage? {
            if (jsonString == null) return null
            val json = JSONObject(jsonString)
            try {
                // A missing "body" makes getString throw, which the catch turns into a null page,
                // while a missing title becomes an empty string.
                return BCTokenDtoTutorialPage(
                    title = getNullableString(json, "title") ?: "",
                    titleColor = getNullableString(json, "title_color"),
                    message = json.getString("body"),
                    imageUrl = getNullableString(json, "image_url"),
                    fontColor = getNullableString(json, "font_color"),
                    primaryButton = BCTokenDtoTutorialPageButton.fromJson(getNullableString(json, "primary_button")),
                    secondaryButton = BCTokenDtoTutorialPageButton.fromJson(getNullableString(json, "secondary_button"))
                )
            } catch (e: Exception) {
                return null
            }
        }
    }

}
