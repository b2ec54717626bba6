/*
 * Parses the get_vending_machine response after the base RestResponse has handled the JSON;
 * vending_machine, payload and abort_payload are each read only when present and non-null.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response from get_vending_machine
 */
class GetVendingMachineResponse extends RestResponse {

    /**
     * Stays null when its key is missing or JSON null, as do the two strings below, so callers
     * must check every getter.
     */
    private BCVendingMachineImpl vendingMachine;
    private String payload;
    private String abortPayload;

    protected BCVendingMachineImpl getVendingMachine() {
        return vendingMachine;
    }

    protected String getPayload() {
        return payload;
    }

    protected String getAbortPayload() {
        return abortPayload;
    }

    protected GetVendingMachineResponse(String advertisedDeviceName, JSONObject jsonResponse) throws JSONException {
        super(jsonResponse);

        if (!jsonResponse.isNull("vending_machine")) {
            // Passes the advertised name through so the machine keeps the BLE name it was looked
            // up by.
            vendingMachine = new BCVendingMachineImpl(advertisedDeviceName, jsonResponse.getJSONObject("vending_machine"));
        }
        if (!jsonResponse.isNull("payload")) {
            payload = jsonResponse.getString("payload");
        }
        if (!jsonResponse.isNull("abort_payload")) {
            abortPayload = jsonResponse.getString("abort_payload");
        }
    }
}
