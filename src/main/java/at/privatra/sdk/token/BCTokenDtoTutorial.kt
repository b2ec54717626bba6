package at.privatra.sdk.token

import java.util.LinkedList

import org.json.JSONObject

/*
 * {
 * "pages":                                [ ... ],     // the tutorial pages (required)
 * "pagination_indicator_primary_color":   "<string>", // (optional)
 * "pagination_indicator_secondary_color": "<string>", // (optional)
 * }
 */

internal data class BCTokenDtoTutorial(
    val pages: LinkedList<BCTokenDtoTutorialPage>,
    val paginationPrimaryColor: String?,
    val paginationSecondaryColor: String?
) {
    companion object {
        /**
         * "pages" is required: getJSONArray throws JSONException when it is missing or not an
         * array. Both colors may be absent.
         */
        fun fromJson(json:String?): BCTokenDtoTutorial? {
            if (json == null) {
                return null
            }
            // Each array element is turned back into text with toString and parsed on its own by
            // BCTokenDtoTutorialPage.fromJson, then appended in array order.
            JSONObject(json).apply {
                return BCTokenDtoTutorial(
                    getJSONArray(PAGES).let { jsonArray ->
                        LinkedList<BCTokenDtoTutorialPage>().apply {
                            (0 until jsonArray.length()).forEach { index ->
                                BCTokenDtoTutorialPage.fromJson(jsonArray[index].toString())?.let { card ->
                                    add(card)
                                }
                            }
                        }
                    },
                    getNullableString(PAGINATIONINDICATORPRIMARYCOLOR),
                    getNullableString(PAGINATIONINDICATORSECONDARYCOLOR)
                )
            }
        }

        /**
         * These key strings must match the JSON documented above.
         */
        private const val PAGES = "pages"
        private const val PAGINATIONINDICATORPRIMARYCOLOR = "pagination_indicator_primary_color"
        private const val PAGINATIONINDICATORSECONDARYCOLOR = "pagination_indicator_secondary_color"
    }
}

// Returns the string value for the key, or null when it is missing or JSON null
private fun JSONObject.getNullableString(name: String): String? =
    if (isNull(name)) null else getString(name)
