/*
 * Makes blocking calls to the vending machine backend. Each request method puts its arguments in
 * an ordered parameter map and sends it through one shared BCRestTemplate to a fixed /api path. It
 * then wraps the JSON body in a typed response object. The root URL comes from the environment. On
 * STAGING only, a non-empty custom endpoint replaces the default staging endpoint text within that
 * URL. updateRootUrl repeats this rule so the target can change after construction. The session
 * tasks call these methods from handleBackground.
 */
package at.privatra.sdk.bluetooth;

import android.content.Context;

import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;
import at.privatra.sdk.core.network.BCRestTemplate;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RESTful client for the Vending Machine API.
 * <p/>
 * This class provides methods to send synchronous requests to the Vending Machine API.
 */
class VendingMachineRestClient {

    /**
     * Shared by every request method; only the constructor and updateRootUrl change its root URL.
     */
    private BCRestTemplate restTemplate;

    /**
     * Constructor
     *
     * @param applicationContext The application context
     */
    public VendingMachineRestClient(Context applicationContext, BCBluetoothManager.Environment environment, String endpoint) {
        // Maps by enum constant name, so each BCBluetoothManager.Environment name must also exist
        // in BCRestTemplate.Environment, or valueOf throws IllegalArgumentException.
        BCRestTemplate.Environment restEnvironment = BCRestTemplate.Environment.valueOf(environment.name());
        restTemplate = BCRestTemplate.Builder.create(restEnvironment);
        String rootUrl = resolveRootUrl(applicationContext, environment, endpoint);
        restTemplate.setRootUrl(rootUrl);
    }

    /**
     * On STAGING with endpoint X, every occurrence of the default staging endpoint string in the
     * environment's root URL becomes X. If that string is absent, or the environment is not
     * STAGING, or the endpoint is null or empty, the URL is used unchanged.
     */
    private String resolveRootUrl(Context applicationContext, BCBluetoothManager.Environment environment, String endpoint) {
        String rootUrl = environment.getRestRootUrl(applicationContext);
        if (environment == BCBluetoothManager.Environment.STAGING && endpoint != null && endpoint.length() > 0) {
            String defaultEndpoint = applicationContext.getString(R.string.privatra_sdk_bluetooth_base_endpoint_staging);
            rootUrl = rootUrl.replace(defaultEndpoint, endpoint);
        }
        return rootUrl;
    }

    public FinalizePaymentResponse finalizePayment(String sessionUuid, String token, String barcode) throws BCRestHttpRequestException, JSONException {
        String path = "/api/finalize_payment";
        BCRestRequestMethod method = BCRestRequestMethod.POST;
        // LinkedHashMap keeps insertion order, so parameters reach the template in the order they
        // are put.
        LinkedHashMap<String, Object> bodyParams = new LinkedHashMap<String, Object>();
        bodyParams.put("session_uuid", sessionUuid);
        bodyParams.put("token", token);
        bodyParams.put("barcode", barcode);

        BCRestRequest request = new BCRestRequest(path, method, null, bodyParams);
        // Blocks the calling thread; a body that is not valid JSON makes the JSONObject
        // constructor below throw JSONException.
        BCRestResponse response = restTemplate.requestSyncUseUrlParams(request);
        return new FinalizePaymentResponse(new JSONObject(response.getResponseBody()));
    }

    public PurchaseResponse startPurchaseProducts(String sessionUuid, int productId) throws BCRestHttpRequestException, JSONException {
        String path = "/api/start_purchase_products";
        BCRestRequestMethod method = BCRestRequestMethod.POST;
        LinkedHashMap<String, Object> bodyParams = new LinkedHashMap<String, Object>();
        bodyParams.put("session_uuid", sessionUuid);

        // The product id is sent as a String
        String productIdString = productId + "";
        // For example, 42 is put as "42", not as a number.
        bodyParams.put("product_id", productIdString);

        BCRestRequest request = new BCRestRequest(path, method, null, bodyParams);
        BCRestResponse response = restTemplate.requestSyncUseUrlParams(request);
        return new PurchaseResponse(new JSONObject(response.getResponseBody()));
    }

    public EndSessionResponse endSession(String sessionUuid, String payload) throws BCRestHttpRequestException, JSONException {
        String path = "/api/end_session";
        BCRestRequestMethod method = BCRestRequestMethod.POST;
        LinkedHashMap<String, Object> bodyParams = new LinkedHashMap<String, Object>();
        bodyParams.put("session_uuid", sessionUuid);
        bodyParams.put("payload", payload);

        BCRestRequest request = new BCRestRequest(path, method, null, bodyParams);
        BCRestResponse response = restTemplate.requestSyncUseUrlParams(request);
        return new EndSessionResponse(new JSONObject(response.getResponseBody()));
    }

    public GetVendingMachineResponse getVendingMachine(String bleSsid) throws BCRestHttpRequestException, JSONException {
        String path = "/api/get_vending_machine";
        // This is the only GET here; every other call uses POST, yet ble_ssid still goes into the
        // same parameter map.
        BCRestRequestMethod method = BCRestRequestMethod.GET;
        LinkedHashMap<String, Object> bodyParams = new LinkedHashMap<String, Object>();
        bodyParams.put("ble_ssid", bleSsid);

        BCRestRequest request = new BCRestRequest(path, method, null, bodyParams);
        BCRestResponse response = restTemplate.requestSyncUseUrlParams(request);
        // bleSsid is handed to the response so a returned machine carries the advertised name used
        // for the lookup.
        return new GetVendingMachineResponse(bleSsid, new JSONObject(response.getResponseBody()));
    }

    /**
     * Takes the same parameters as finalizePayment but uses a different path, and its reply is
     * parsed with the same FinalizePaymentResponse type.
     */
    public FinalizePaymentResponse finalizePurchaseProducts(String sessionUuid, String token, String barcode) throws BCRestHttpRequestException, JSONException {
        String path = "/api/finalize_purchase_products";
        BCRestRequestMethod method = BCRestRequestMethod.POST;
        LinkedHashMap<String, Object> bodyParams = new LinkedHashMap<String, Object>();
        bodyParams.put("session_uuid", sessionUuid);
        bodyParams.put("token", token);
        bodyParams.put("barcode", barcode);

        BCRestRequest request = new BCRestRequest(path, method, null, bodyParams);
        BCRestResponse response = restTemplate.requestSyncUseUrlParams(request);
        return new FinalizePaymentResponse(new JSONObject(response.getResponseBody()));
    }

    /**
     * Its reply is parsed as a PurchaseResponse, the same type startPurchaseProducts returns.
     */
    public PurchaseResponse initializePayment(String sessionUuid, String payload) throws BCRestHttpRequestException, JSONException {
        String path = "/api/initialize_payment";
        BCRestRequestMethod method = BCRestRequestMethod.POST;
        LinkedHashMap<String, Object> bodyParams = new LinkedHashMap<String, Object>();
        bodyParams.put("session_uuid", sessionUuid);
        bodyParams.put("payload", payload);

        BCRestRequest request = new BCRestRequest(path, method, null, bodyParams);
        BCRestResponse response = restTemplate.requestSyncUseUrlParams(request);
        return new PurchaseResponse(new JSONObject(response.getResponseBody()));
    }

    /**
     * Applies resolveRootUrl's rule to the existing template, so later requests go to the new URL
     * without rebuilding the client; the template's own environment is not changed.
     */
    protected void updateRootUrl(Context applicationContext, BCBluetoothManager.Environment environment, String endpoint) {
        String rootUrl = environment.getRestRootUrl(applicationContext);
        if (environment == BCBluetoothManager.Environment.STAGING && endpoint != null && endpoint.length() > 0) {
            String defaultEndpoint = applicationContext.getString(R.string.privatra_sdk_bluetooth_base_endpoint_staging);
            rootUrl = rootUrl.replace(defaultEndpoint, endpoint);
        }
        restTemplate.setRootUrl(rootUrl);
    }

    public StartSessionResponse startSession(String bleSsid, String payload) throws BCRestHttpRequestException, JSONException {
        String path = "/api/start_session";
        BCRestRequestMethod method = BCRestRequestMethod.POST;
        LinkedHashMap<String, Object> bodyParams = new LinkedHashMap<String, Object>();
        // StartSessionTask passes the device's BLE name here and the machine's payload as a Base64
        // string.
        bodyParams.put("ble_ssid", bleSsid);
        bodyParams.put("payload", payload);

        BCRestRequest request = new BCRestRequest(path, method, null, bodyParams);
        BCRestResponse response = restTemplate.requestSyncUseUrlParams(request);
        return new StartSessionResponse(new JSONObject(response.getResponseBody()));
    }
}
