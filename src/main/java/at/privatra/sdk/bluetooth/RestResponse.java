/*
 * Holds the status, error_code and error_message fields, which each subclass fills by calling this
 * constructor before it reads its own keys.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields every answer of the vending machine API carries; status "ok" means success.
 */
abstract class RestResponse {

    private String status;
    private int errorCode;
    private String errorMessage;

    protected String getStatus() {
        return status;
    }

    protected int getErrorCode() {
        return errorCode;
    }

    protected String getErrorMessage() {
        return errorMessage;
    }

    protected RestResponse(JSONObject jsonResponse) throws JSONException {
        if (!jsonResponse.isNull("status")) {
            status = jsonResponse.getString("status");
        }
        // isNull is true for a missing key as well as for JSON null, so an answer without
        // error_code leaves errorCode at 0, while a value that is not a number makes getInt throw
        // JSONException.
        if (!jsonResponse.isNull("error_code")) {
            errorCode = jsonResponse.getInt("error_code");
        }
        if (!jsonResponse.isNull("error_message")) {
            errorMessage = jsonResponse.getString("error_message");
        }
    }
}
