/*
 * Parses the REST response body as JSON and keeps the optional background_color, logo_url and
 * display_name strings, each only when its key is present and not null. toRetailer then packs the
 * three values into a BCRetailer.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Communication container for retailer response.
 */
class BCRetailerResponse extends JwtResponse {

    private String backgroundColor;
    private String logoUrl;
    private String displayName;

    protected BCRetailerResponse(BCRestResponse response) throws JSONException {
        super(response);

        String responseBody = response.getResponseBody();
        // With a null body all three fields stay null. A body that is not valid JSON makes the
        // JSONObject constructor throw JSONException.
        if (responseBody != null) {
            JSONObject responseJson = new JSONObject(responseBody);
            if(!responseJson.isNull("background_color")) {
                backgroundColor = responseJson.getString("background_color");
            }
            if(!responseJson.isNull("logo_url")) {
                logoUrl = responseJson.getString("logo_url");
            }
            if(!responseJson.isNull("display_name")) {
                displayName = responseJson.getString("display_name");
            }
        }
    }

    protected BCRetailer toRetailer() {
        return new BCRetailer(backgroundColor, logoUrl, displayName);
    }
}
