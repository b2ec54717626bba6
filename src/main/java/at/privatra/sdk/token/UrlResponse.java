/*
 * Extends the JWT response parsing with an optional url read from the same JSON body; it stays
 * null when the key is missing or JSON null, and a body that is not a JSON object throws
 * JSONException.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

class UrlResponse extends JwtResponse {
    private String url;


    protected UrlResponse(BCRestResponse response) throws JSONException {
        super(response);

        if(response.getResponseBody() != null) {
            final JSONObject json = new JSONObject(response.getResponseBody());
            if(!json.isNull("url")) {
                url = json.getString("url");
            }
            if(!json.isNull("target")) {
                json.getString("target");
            }
        }
    }

    protected String getUrl() {
        return url;
    }
}
