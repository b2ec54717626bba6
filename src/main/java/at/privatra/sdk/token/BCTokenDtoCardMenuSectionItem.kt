package at.privatra.sdk.token

import org.json.JSONObject

/*
 * {"icon_url", "url", "label", "value"}   // all optional; an item with a url opens it
 */
internal data class BCTokenDtoCardMenuSectionItem(
    val iconUrl: String?,
    val menuItemUrl: String?,
    val label: String?,
    val value: String?
) {
    companion object {
        fun fromJson(json: JSONObject) = BCTokenDtoCardMenuSectionItem(
            iconUrl = json.optNullableString("icon_url"),
            menuItemUrl = json.optNullableString("url"),
            label = json.optNullableString("label"),
            value = json.optNullableString("value")
        )
    }
}
