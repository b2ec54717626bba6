/*
 * Parses the start_session response into a session UUID and a list of products after the base
 * RestResponse constructor has processed the same JSON.
 */
package at.privatra.sdk.bluetooth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response from start_session
 */
class StartSessionResponse extends RestResponse {

    private String sessionUuid;
    /**
     * Null when products is absent or JSON null, and empty for an empty array; the order follows
     * the JSON array.
     */
    private List<BCVendingMachineProductImpl> products;

    protected List<BCVendingMachineProductImpl> getProducts() {
        return products;
    }

    protected String getSessionUuid() {
        return sessionUuid;
    }

    protected StartSessionResponse(JSONObject jsonResponse) throws JSONException {
        super(jsonResponse);
        if (!jsonResponse.isNull("session_uuid")) {
            sessionUuid = jsonResponse.getString("session_uuid");
        }
        if (!jsonResponse.isNull("products")) {
            products = new ArrayList<>();
            JSONArray productsJson = jsonResponse.getJSONArray("products");
            for (int i = 0; i < productsJson.length(); i++) {
                // getJSONObject throws JSONException if an element is not an object, which aborts
                // construction of the whole response.
                JSONObject productJson = productsJson.getJSONObject(i);
                products.add(new BCVendingMachineProductImpl(productJson));
            }
        }
    }
}
