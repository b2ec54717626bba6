/*
 * Parses the card menu JSON into a wallet section and card section DTOs, handing each section
 * object to BCTokenDtoCardMenuSection.fromJson.
 */
package at.privatra.sdk.token

import org.json.JSONObject

/*
 * {
 * "wallet": { <section> },       // the wallet's section (optional)
 * "cards":  [ { <section> } ]    // one section per card (optional)
 * }
 */
internal data class BCTokenDtoCardMenu(
    val walletSection: BCTokenDtoCardMenuSection?,
    val cardSection: List<BCTokenDtoCardMenuSection>?
) {
    companion object {
        fun fromJson(json: String?): BCTokenDtoCardMenu? {
            if (json == null) {
                return null
            }
            // A null string returns null, but malformed text makes the JSONObject constructor
            // throw JSONException. Missing wallet or cards keys become null fields, and an empty
            // cards array gives an empty list.
            JSONObject(json).apply {
                return BCTokenDtoCardMenu(
                    optJSONObject("wallet")?.let { BCTokenDtoCardMenuSection.fromJson(it) },
                    optJSONArray("cards")?.let { cards ->
                        (0 until cards.length()).map { BCTokenDtoCardMenuSection.fromJson(cards.getJSONObject(it)) }
                    }
                )
            }
        }
    }
}
