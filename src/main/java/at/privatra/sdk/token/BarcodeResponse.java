/*
 * Extends the JWT response parsing with two optional string fields, barcode and code, read from
 * the same JSON body; each stays null when its key is missing or JSON null, and a body that is not
 * a JSON object throws JSONException.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

class BarcodeResponse extends JwtResponse {
    private String barcode;
    private String code;

    protected BarcodeResponse(BCRestResponse response) throws JSONException {
        super(response);

        if(response.getResponseBody() != null) {
            final JSONObject json = new JSONObject(response.getResponseBody());
            if(!json.isNull("barcode")) {
                barcode = json.getString("barcode");
            }
            if(!json.isNull("code")) {
                code = json.getString("code");
            }
        }
    }

    protected String getBarcode() {
        return barcode;
    }

    protected String getCode() {
        return code;
    }
}
