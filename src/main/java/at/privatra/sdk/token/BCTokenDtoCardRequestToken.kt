package at.privatra.sdk.token

import at.privatra.sdk.core.network.BCRestResponse
import org.json.JSONObject

/**
 * The answer to a card request: {"card_request_token": "..."}.
 */
internal class BCTokenDtoCardRequestToken(response: BCRestResponse) {
    val cardRequestToken: String? = JSONObject(response.responseBody ?: "{}").optNullableString("card_request_token")
}
