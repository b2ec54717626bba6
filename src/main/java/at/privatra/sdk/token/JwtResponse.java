package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JWT REST response.
 * The JWT can be found in the header or in the body.
 */

class JwtResponse {
    private String jwt;

    /**
     * Create a response wrapper for the jwt. If the param {@code BCRestResponse response} or its header
     * and body are null, this doesn't throw exceptions, but instead leaves all fields null.
     *
     * @param response the result of a successful request to an endpoint. Contains the JWT in the header or body
     *
     * @throws JSONException if the parsed json has invalid fields
     */
    protected JwtResponse(BCRestResponse response) throws JSONException {
        // A null response leaves jwt null.
        if(response != null) {
            List<String> entry = response.getResponseHeaderEntry("X-JWT");
            // The header takes priority over the body, and only the first X-JWT value is used.
            if (entry != null) {
                jwt = entry.get(0);
            } else if(response.getResponseBody() != null){
                // A body that is not JSON throws JSONException here, before any subclass parses
                // it.
                JSONObject jo = new JSONObject(response.getResponseBody());
                if (!jo.isNull("jwt")) {
                    jwt = jo.getString("jwt");
                }
            }
        }
    }

    protected String getJwt() {
        return jwt;
    }
}
