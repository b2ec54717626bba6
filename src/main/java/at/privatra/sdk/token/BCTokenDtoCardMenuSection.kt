/*
 * Parses one menu section object: the plain keys go through optNullableString, the order list and
 * the item map are read separately, and each item object is handed to
 * BCTokenDtoCardMenuSectionItem.fromJson.
 */
package at.privatra.sdk.token

import org.json.JSONObject

/*
 * {"label", "privatra_id", "contract_id", "icon_url", "items_order": [<key>], "items": {<key>: { <item> }}}
 */
internal data class BCTokenDtoCardMenuSection(
    val label: String?,
    val privatraId: String?,
    val contractId: String?,
    val iconUrl: String?,
    val itemsOrder: List<String>?,
    val items: Map<String, BCTokenDtoCardMenuSectionItem>?
) {
    companion object {
        fun fromJson(json: JSONObject): BCTokenDtoCardMenuSection {
            json.apply {
                // The JSON standard gives an object's members no order, so itemsOrder is the field
                // that records one, while items maps each key to its parsed item. A key that
                // appears in only one of the two is kept as given, and an items value that is not
                // an object makes getJSONObject throw JSONException.
                return BCTokenDtoCardMenuSection(
                    label = optNullableString("label"),
                    privatraId = optNullableString("privatra_id"),
                    contractId = optNullableString("contract_id"),
                    iconUrl = optNullableString("icon_url"),
                    itemsOrder = optJSONArray("items_order")?.let { keys -> (0 until keys.length()).map { keys.getString(it) } },
                    items = optJSONObject("items")?.let { items ->
                        items.keys().asSequence().associateWith { BCTokenDtoCardMenuSectionItem.fromJson(items.getJSONObject(it)) }
                    }
                )
            }
        }
    }
}
