package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reference REST response body.
 */

class ReferenceResponse extends JwtResponse {

    private String reference;
    private String id;


    /**
     * Create a response wrapper for the reference. If the {@code responseBody} of the response is null,
     * this doesn't throw exceptions, but instead leaves all fields null.
     *
     * @param response the result of a successful request to the reference endpoint. Also contains the JWT in the header
     *
     * @throws JSONException if the parsed json has invalid fields
     */
    protected ReferenceResponse(BCRestResponse response) throws JSONException {
        super(response);

        // The superclass has already taken the JWT from the header or the body. A null body leaves
        // reference and id null.
        if(response.getResponseBody() == null) return;
        JSONObject jsonObject = new JSONObject(response.getResponseBody());
        // Absent and JSON null both leave the field null, where getString alone would throw
        // JSONException on a missing key.
        if (!jsonObject.isNull("reference")) {
            reference = jsonObject.getString("reference");
        }
        if (!jsonObject.isNull("id")) {
            id = jsonObject.getString("id");
        }
    }

    public String getId() {
        return id;
    }

    protected String getReference() {
        return reference;
    }
}
