/*
 * Parses the end_session answer: on top of the common status and error fields, it keeps the
 * optional payload, which stays null when the key is absent or JSON null.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response from end_session
 */
class EndSessionResponse extends RestResponse {

    private String payload;

    protected String getPayload() {
        return payload;
    }

    protected EndSessionResponse(JSONObject jsonResponse) throws JSONException {
        super(jsonResponse);

        if (!jsonResponse.isNull("payload")) {
            payload = jsonResponse.getString("payload");
        }
    }
}
