package at.privatra.sdk.token

import at.privatra.sdk.core.network.BCRestResponse
import org.json.JSONObject

/**
 * The answer to a loyalty claim: {"loyalty_claim_token": "..."}.
 */
internal class BCTokenDtoLoyaltyClaimToken(response: BCRestResponse) {
    val loyaltyClaimToken: String? = JSONObject(response.responseBody ?: "{}").optNullableString("loyalty_claim_token")
}
