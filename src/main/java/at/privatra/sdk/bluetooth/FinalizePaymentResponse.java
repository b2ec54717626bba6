/*
 * Parses the answer to a finalized payment or purchase. RestResponse's constructor reads the
 * status and error fields first, then this one keeps the reference and payload, each left null
 * when its key is missing or JSON null.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response from finalize_payment and finalize_purchase_products
 */
class FinalizePaymentResponse extends RestResponse {

    private String reference;
    private String payload;

    protected String getReference() {
        return reference;
    }

    protected String getPayload() {
        return payload;
    }

    protected FinalizePaymentResponse(JSONObject jsonResponse) throws JSONException {
        super(jsonResponse);

        if (!jsonResponse.isNull("reference")) {
            reference = jsonResponse.getString("reference");
        }
        if (!jsonResponse.isNull("payload")) {
            payload = jsonResponse.getString("payload");
        }
    }
}
