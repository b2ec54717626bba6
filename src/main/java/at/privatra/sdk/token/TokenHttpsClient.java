/*
 * Sends the SDK's token-service REST calls through one shared BCRestTemplate, one synchronous
 * method per endpoint. Each endpoint method first reads the fallback flag from the TokenSession
 * and points the template's root URL at the matching host. It then builds headers with
 * buildHeaders, sends the request, and passes the response to checkResponse, which throws on
 * anything other than 200 or 201 before the body is parsed. The fallback flag changes both the
 * host, which loses its "-api" part, and the authorization scheme, which moves from a Bearer token
 * to a signature made with the client key in the Android keystore. The certificate spec, SDK host
 * and language come from setters and are read by later calls, and the user agent is built once and
 * cached.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestCertificateSpec;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;
import at.privatra.sdk.core.network.BCRestTemplate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request reads the per-instance settings held here. The root URL lives in the single
 * template, so each request method sets it again right before it sends.
 */
class TokenHttpsClient {
    /**
     * Cached User-Agent value. buildHeaders rebuilds it while it is null or ten characters or
     * shorter, and reuses it after that.
     */
    private String userAgent;
    private final BCTokenManager.Environment environment;
    /**
     * Passed with most requests, and its private key alias selects the signing key for fallback
     * requests. It stays null until setClientCertificate runs; createClient and fetchCertificate
     * send their requests without it.
     */
    private BCRestRequestCertificateSpec certificateSpec;
    private final BCDomain domain;
    /**
     * Value of the X-Sdk-Host header; null until setSdkHost is called.
     */
    private String sdkHost;
    /**
     * In STAGING, when this is non-null, it replaces the staging base endpoint string inside host
     * names.
     */
    private final String stagingEndpointOverride;
    private final BCRestTemplate restTemplate;
    private final Context context;
    private final String deviceId;
    /**
     * Sent by enum name as X-Language, so it is "DE" until setLanguage changes it.
     */
    private BCLanguage language = BCLanguage.DE;
    /**
     * Provides the fallback flag and the signature keyId. Its exceptions become defaults: the flag
     * reads as false and the keyId as empty.
     */
    private final TokenSession tokenStore;

    protected TokenHttpsClient(Context context, BCTokenManager.Environment environment, String stagingEndpointOverride, BCDomain domain, String deviceId, TokenSession tokenStore) {
        // The SDK environment maps to the template environment by constant name, so both enums
        // need matching names or valueOf throws IllegalArgumentException.
        this.restTemplate = BCRestTemplate.Builder.create(BCRestTemplate.Environment.valueOf(environment.name()));
        this.context = context;
        this.environment = environment;
        this.stagingEndpointOverride = stagingEndpointOverride;
        this.domain = domain;
        this.tokenStore = tokenStore;
        // Sets an initial root from the CA host. Each request method later overwrites it with its
        // own host.
        this.applyRootUrl(buildBaseUrl());
        this.deviceId = deviceId;
    }

    /**
     * Returns the CA host name, with no scheme, after the same endpoint swap that resolveHost
     * applies. The constructor, createClient and fetchCertificate use it. The staging override is
     * checked first and wins over the domain swap. For example, if the staging base endpoint
     * string is "stg" and the override is "dev7", a host "ca.stg.example" becomes
     * "ca.dev7.example".
     */
    private String buildBaseUrl() {
        String hostCA = this.environment.getHostCA(this.context);
        if (this.environment == BCTokenManager.Environment.STAGING && (this.stagingEndpointOverride != null && this.stagingEndpointOverride.length() >= 0)) {
            return hostCA.replace(this.context.getString(R.string.privatra_sdk_token_base_endpoint_staging), this.stagingEndpointOverride);
        }
        BCDomain selectedDomain = this.domain;
        // For the BCN domain, the environment's base endpoint inside the host is replaced by the
        // domain's own base endpoint. Any other domain, or null, leaves the host as it is.
        if (selectedDomain != null && selectedDomain == BCDomain.BCN) {
            String baseEndpoint = this.environment.getBaseEndpoint(this.context);
            return hostCA.replace(baseEndpoint, this.domain.getBaseEndpoint(this.context, this.environment));
        }
        return hostCA;
    }

    /**
     * Turns the map into a URL query in insertion order, with keys and values URL-encoded as UTF-8
     * and a null value sent as an empty value. For example, {card_id: "a b", callback_url: null}
     * gives "?card_id=a+b&callback_url=". An empty map gives "", so callers can append the result
     * without checking.
     */
    private String buildQueryString(LinkedHashMap<String, Object> parameters) {
        StringBuilder queryStringBuilder = new StringBuilder();
        try {
            boolean first = true;
            for (Map.Entry<String, Object> param : parameters.entrySet()) {
                if (first) {
                    first = false;
                    queryStringBuilder.append("?");
                } else {
                    queryStringBuilder.append("&");
                }
                queryStringBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                queryStringBuilder.append("=");
                if (param.getValue() == null) {
                    queryStringBuilder.append("");
                } else {
                    queryStringBuilder.append(URLEncoder.encode(param.getValue().toString(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
        }
        return queryStringBuilder.toString();
    }

    /**
     * Returns the API host name without scheme. In fallback mode every "-api" substring is removed
     * first, so "x-api.example" becomes "x.example". The staging override or BCN swap is then
     * applied to that stripped host, with the same precedence as in buildBaseUrl.
     */
    private String resolveHost(boolean isFallback) {
        String host = this.environment.getHost(this.context);
        if (isFallback) {
            host = host.replace("-api", "");
        }
        if (this.environment == BCTokenManager.Environment.STAGING && (this.stagingEndpointOverride != null && this.stagingEndpointOverride.length() >= 0)) {
            return host.replace(this.context.getString(R.string.privatra_sdk_token_base_endpoint_staging), this.stagingEndpointOverride);
        }
        BCDomain selectedDomain = this.domain;
        if (selectedDomain != null && selectedDomain == BCDomain.BCN) {
            String baseEndpoint = this.environment.getBaseEndpoint(this.context);
            return host.replace(baseEndpoint, this.domain.getBaseEndpoint(this.context, this.environment));
        }
        return host;
    }

    /**
     * Builds the header map for one request. In fallback mode it adds a signature Authorization
     * header covering the method, path, creation time, host and body digest, plus a Digest header.
     * Otherwise it adds a Bearer header carrying authToken. Both modes then add the shared
     * headers: language, SDK host, device id, user agent, timestamp and theme. The path is signed
     * as "/v1/" + resourcePath, so callers pass the path together with any query string.
     */
    private LinkedHashMap<String, String> buildHeaders(boolean isFallback, String authToken, String method, String resourcePath, LinkedHashMap<String, Object> postParams) {
        String encodedSignature;
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        if (isFallback) {
            String sDigest = "";
            try {
                // The digest is SHA-256 over the JSON text that JSONObject makes from postParams,
                // or over the empty string when there is no body. Base64 flag 2 is NO_WRAP, so the
                // value contains no line breaks.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.reset();
                if (postParams != null) {
                    JSONObject params = new JSONObject(postParams);
                    byte[] input = digest.digest(params.toString().getBytes(StandardCharsets.UTF_8));
                    sDigest = "sha-256=" + Base64.encodeToString(input, 2);
                } else {
                    byte[] input = digest.digest("".getBytes(StandardCharsets.UTF_8));
                    sDigest = "sha-256=" + Base64.encodeToString(input, 2);
                }
            } catch (Exception e) {
                BCLog.e("BCTokenHttpsClient", "Error while applying hash transformation.");
            }
            // Creation time in whole seconds. The same value goes into the signed string and the
            // created parameter, so both must come from this single read.
            long iat = System.currentTimeMillis() / 1000;
            StringBuilder builder = new StringBuilder();
            builder.append("Signature keyId=");
            // The keyId is the session password. If the session throws, the keyId is left empty
            // and the request is still sent.
            try {
                builder.append(this.tokenStore.getPassword());
            } catch (BCTokenException e) {
                builder.append("");
            }
            builder.append(", signature=\"");
            // Builds the signing string with one field per line. For a GET of "wallet" created at
            // second 100 on host h, it reads "(request-target): get /v1/wallet", then "(created):
            // 100", "host: h" and "digest: sha-256=…", joined by newlines.
            String signedString = "(request-target): " + method.toLowerCase() + " /v1/" + resourcePath + "\n(created): " + iat + "\nhost: " + resolveHost(isFallback) + "\ndigest: " + sDigest;
            // Without a digest, the last line is dropped. The headers list appended further down
            // follows the same choice, so the two always agree.
            if (sDigest.isEmpty()) {
                signedString = "(request-target): " + method.toLowerCase() + " /v1/" + resourcePath + "\n(created): " + iat + "\nhost: " + resolveHost(isFallback);
            }
            try {
                // Reads the client private key from the Android keystore under the certificate
                // spec's alias. EC keys sign with SHA512withECDSA, and keys of any other algorithm
                // sign with SHA512withRSA/PSS.
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                PrivateKey key = (PrivateKey) keyStore.getKey(this.certificateSpec.getClientCertificatePrivateKeyAlias(), null);
                String algorithm = key.getAlgorithm().equals("EC") ? "SHA512withECDSA" : "SHA512withRSA/PSS";
                Signature instance = Signature.getInstance(algorithm);
                instance.initSign(key);
                instance.update(signedString.getBytes(StandardCharsets.UTF_8));
                byte[] signature = instance.sign();
                encodedSignature = Base64.encodeToString(signature, 2);
            } catch (Exception e) {
                BCLog.e("BCTokenHttpsClient", "Failed to create signature.", e);
                encodedSignature = "";
            }
            builder.append(encodedSignature);
            builder.append("\", algorithm=\"");
            builder.append("hs2019");
            builder.append("\", ");
            builder.append("created");
            builder.append("=");
            builder.append(iat);
            // The headers parameter names the signed fields in the same order as the signing
            // string.
            if (sDigest.isEmpty()) {
                builder.append(", ");
                builder.append("headers=\"(request-target) (created) host\"");
            } else {
                builder.append(", ");
                builder.append("headers=\"(request-target) (created) host digest\"");
            }
            // The result looks like: Signature keyId=K, signature="S", algorithm="hs2019",
            // created=100, headers="(request-target) (created) host digest". Only keyId is
            // unquoted.
            headers.put("Authorization", builder.toString());
            if (!sDigest.isEmpty()) {
                headers.put("Digest", sDigest);
            }
        } else {
            headers.put("Authorization", "Bearer " + authToken);
        }
        // Default locale with underscores turned into hyphens, so de_AT becomes de-AT.
        headers.put("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
        headers.put("X-Sdk-Host", this.sdkHost);
        headers.put("X-Device-ID", this.deviceId);
        // Builds the user agent on first use and keeps it. A cached value of ten characters or
        // fewer is rebuilt.
        if (this.userAgent == null || this.userAgent.length() <= 10) {
            StringBuilder userAgent = new StringBuilder();
            ApplicationInfo appInfo = this.context.getApplicationInfo();
            // With no label resource, the non-localized label is used; otherwise the label string
            // is read in the current locale.
            if (appInfo.labelRes == 0) {
                userAgent.append(appInfo.nonLocalizedLabel.toString());
            } else {
                userAgent.append(this.context.getString(appInfo.labelRes));
            }
            PackageManager packageManager = this.context.getPackageManager();
            int versionCode = 0;
            String versionName = null;
            // If the package lookup fails, the version appears as null#0.
            try {
                String packageName = this.context.getPackageName();
                versionName = packageManager.getPackageInfo(packageName, 0).versionName;
                versionCode = packageManager.getPackageInfo(this.context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                BCLog.e("BCTokenHttpsClient", "Failed to get app version name and/or code.");
            }
            // Produces a value such as "App 1.2#12 | BCSDK 6.5.8#60508 | Android 33#buildABC, Acme
            // X1".
            userAgent.append(" " + versionName + "#" + versionCode);
            userAgent.append(" | ");
            userAgent.append("BCSDK").append(" ").append("6.5.8").append("#").append("60508");
            userAgent.append(" | ");
            userAgent.append("Android").append(" ").append(Build.VERSION.SDK_INT).append("#build").append(Build.ID);
            userAgent.append(", ");
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // If the model starts with the manufacturer name (a case-sensitive match), only the
            // model is used, with its first letter upper-cased. Otherwise manufacturer and model
            // are joined by a space. Pipes become spaces in both cases, so " | " remains the only
            // field separator.
            if (model.startsWith(manufacturer)) {
                String deviceName = Character.toUpperCase(model.charAt(0)) + model.substring(1).replaceAll("\\|", " ");
                userAgent.append(deviceName);
            } else {
                userAgent.append((manufacturer + " " + model).replaceAll("\\|", " "));
            }
            this.userAgent = userAgent.toString();
        }
        headers.put("User-Agent", this.userAgent);
        // Wall-clock time in milliseconds, unlike the second-based created value in the signature.
        headers.put("X-Timestamp", "" + System.currentTimeMillis());
        headers.put("X-Language", this.language.name());
        Boolean isDarkMode = null;
        // Maps night mode to a theme. -100 (unspecified), -1 (follow system) and 3 (auto battery)
        // read the current configuration. 1 means light, 2 means dark, and any other value counts
        // as light. uiMode & 48 isolates the night bits, and a result of 32 means night.
        int currentNightMode = AppCompatDelegate.getDefaultNightMode();
        String llTag = "BCTokenHttpsClient";
        if (currentNightMode != -100 && currentNightMode != -1) {
            if (currentNightMode != 1) {
                if (currentNightMode != 2) {
                    if (currentNightMode != 3) {
                        Log.d(llTag, "Cant determine night mode, undefined mode detected: ${getDefaultNightMode()}");
                        isDarkMode = false;
                    } else {
                        isDarkMode = Boolean.valueOf((this.context.getResources().getConfiguration().uiMode & 48) == 32);
                    }
                } else {
                    isDarkMode = true;
                }
            } else {
                isDarkMode = false;
            }
        } else {
            isDarkMode = Boolean.valueOf((this.context.getResources().getConfiguration().uiMode & 48) == 32);
        }
        if (isDarkMode.booleanValue()) {
            headers.put("x-theme", "dark");
        } else {
            headers.put("x-theme", "light");
        }
        return headers;
    }

    /**
     * Throws unless the response code is 200 or 201, so callers can parse the body right
     * afterwards. The error text is the "code" of the first element of "errors" in a JSON body:
     * {"errors":[{"code":"x"}]} gives "x". If the body is not JSON or has no such code, the HTTP
     * response message is used instead. A null response becomes an exception with code -1.
     */
    private void checkResponse(BCRestResponse response) throws BCRestHttpRequestException {
        if (response == null) {
            throw new BCRestHttpRequestException(-1, "Received REST response was null.");
        }
        // Only these two codes count as success; any other code, 204 included, throws.
        if (response.getResponseCode() == 200 || response.getResponseCode() == 201) {
            return;
        }
        String requestError = null;
        try {
            JSONObject jsonResponseBody = new JSONObject(response.getResponseBody());
            if (!jsonResponseBody.isNull("errors")) {
                JSONArray jsonArrayErrors = jsonResponseBody.getJSONArray("errors");
                if (jsonArrayErrors.length() > 0) {
                    JSONObject jsonObjectError = jsonArrayErrors.getJSONObject(0);
                    if (!jsonObjectError.isNull("code")) {
                        requestError = jsonObjectError.getString("code");
                    }
                }
            }
        } catch (JSONException e) {
        }
        if (requestError == null) {
            requestError = response.getResponseMessage();
        }
        throw new BCRestHttpRequestException(response.getResponseCode(), requestError);
    }

    /**
     * Shows the pattern most endpoint methods follow. It reads the fallback flag once, sets the
     * root to the matching API host, and passes the same path to the request and to the signature.
     * This one GETs vas_webview/timeline and parses the body as a web-view URL DTO.
     */
    public BCTokenDtoWebViewUrl fetchTimelineWebViewUrl(String accessToken) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        String llResource = "vas_webview/timeline";
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.GET, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.GET.name(), llResource, null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoWebViewUrl.Companion.fromJson(response.getResponseBody());
    }

    /**
     * callback_url goes into the signed path as an encoded query string. The request itself gets
     * the bare "onboarding" path plus the same map.
     */
    protected UrlResponse fetchOnboarding(String accessToken, String callbackUrl) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        LinkedHashMap<String, Object> postParams = new LinkedHashMap<>();
        postParams.put("callback_url", callbackUrl);
        String llResource = "onboarding" + buildQueryString(postParams);
        BCRestRequest request = new BCRestRequest("onboarding", BCRestRequestMethod.GET, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.GET.name(), llResource, null), postParams, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new UrlResponse(response);
    }

    /**
     * GET tutorial without a query; the body is parsed into a tutorial DTO.
     */
    protected BCTokenDtoTutorial fetchTutorial(String accessToken) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        String llResource = "tutorial";
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.GET, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.GET.name(), llResource, null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoTutorial.Companion.fromJson(response.getResponseBody());
    }

    /**
     * Lower-cases the invoice into the path, so "ABC12" requests appswitch/host/abc12. A null
     * invoice throws NullPointerException before anything is sent.
     */
    protected BCRetailerResponse fetchAppSwitchHost(String accessToken, String invoice) throws BCRestHttpRequestException, JSONException, BCTokenJsonException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        String llResource = "appswitch/host/" + invoice.toLowerCase();
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.GET, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.GET.name(), llResource, null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new BCRetailerResponse(response);
    }

    /**
     * GET of the current payment-success web-view URL, following the same steps as the timeline
     * call.
     */
    public BCTokenDtoWebViewUrl fetchPaymentSuccessWebViewUrl(String accessToken) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        String llResource = "vas_webview/payment_success/current";
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.GET, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.GET.name(), llResource, null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoWebViewUrl.Companion.fromJson(response.getResponseBody());
    }

    /**
     * Registers a client by sending a CSR to the CA host from buildBaseUrl, not to the API host.
     * No certificate spec is sent, and outside fallback mode the Bearer value is empty. An empty
     * or null hostUserID is sent as "".
     */
    protected CertificateResponse createClient(String csr, String hostUserID) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(buildBaseUrl());
        LinkedHashMap<String, Object> postParams = new LinkedHashMap<>();
        postParams.put("csr", csr);
        postParams.put("anon_host_user_id", TextUtils.isEmpty(hostUserID) ? "" : hostUserID);
        BCRestRequest request = new BCRestRequest("clients", BCRestRequestMethod.POST, buildHeaders(isFallbackHostEnabled, "", BCRestRequestMethod.POST.name(), "clients", postParams), postParams);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new CertificateResponse(response);
    }

    /**
     * POST with no body; in fallback mode the digest covers the empty string.
     */
    protected BCTokenDtoLoyaltyClaimToken claimLoyaltyToken(String bearerToken) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        String gotTemplate = "wallet/loyalty_claim";
        BCRestRequest request = new BCRestRequest(gotTemplate, BCRestRequestMethod.POST, buildHeaders(isFallbackHostEnabled, bearerToken, BCRestRequestMethod.POST.name(), gotTemplate, null), null, this.certificateSpec);
        BCRestResponse responseSecureSync = this.restTemplate.requestSecureSync(request);
        checkResponse(responseSecureSync);
        return new BCTokenDtoLoyaltyClaimToken(responseSecureSync);
    }

    /**
     * Sends a new CSR to key_rotation on the API host. The current certificate spec goes with the
     * request, and the CSR is covered by the digest.
     */
    protected CertificateResponse rotateKey(String accessToken, String csr) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        LinkedHashMap<String, Object> postParams = new LinkedHashMap<>();
        postParams.put("csr", csr);
        String llResource = "key_rotation";
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.POST, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.POST.name(), llResource, postParams), postParams, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new CertificateResponse(response);
    }

    /**
     * POST to card-requests with no body; the response is wrapped in a card request token DTO.
     */
    protected BCTokenDtoCardRequestToken requestCard(String accessToken) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        String llResource = "card-requests";
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.POST, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.POST.name(), llResource, null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new BCTokenDtoCardRequestToken(response);
    }

    /**
     * x-mini-app-id is added after buildHeaders, so it is not one of the signed header fields. A
     * null id leaves the header out.
     */
    protected BCTokenQRCodeResponse createQrCode(String accessToken, String parameterId, String parameterToken, String id) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        LinkedHashMap<String, Object> postParams = new LinkedHashMap<>();
        postParams.put("qr_code", parameterId);
        postParams.put("token", parameterToken);
        String llResource = "qr_code";
        LinkedHashMap<String, String> headers = buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.POST.name(), llResource, postParams);
        if (id != null) {
            headers.put("x-mini-app-id", id);
        }
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.POST, headers, postParams, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new BCTokenQRCodeResponse(response);
    }

    /**
     * tip_amount is sent as a decimal string, so 150 becomes "150". The four fields are inserted
     * in this order, which fixes the JSON text that the digest covers.
     */
    protected BarcodeResponse payOrder(String accessToken, String merchantToken, String sessionReference, int tipAmount, String state) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        LinkedHashMap<String, Object> postParams = new LinkedHashMap<>();
        postParams.put("code", merchantToken);
        postParams.put("token", sessionReference);
        postParams.put("tip_amount", "" + tipAmount);
        postParams.put("state", state);
        BCRestRequest request = new BCRestRequest("orders/pay", BCRestRequestMethod.POST, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.POST.name(), "orders/pay", postParams), postParams, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new BarcodeResponse(response);
    }

    /**
     * A null deep link becomes BCPortalDeepLink.NONE. As in fetchOnboarding, the signed path
     * carries the query while the request path does not.
     */
    protected UrlResponse openPortal(String accessToken, BCPortalDeepLink deepLink, String cardReference, String callbackUrl) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        LinkedHashMap<String, Object> getParams = new LinkedHashMap<>();
        getParams.put("card_id", cardReference);
        getParams.put("callback_url", callbackUrl);
        if (deepLink == null) {
            deepLink = BCPortalDeepLink.NONE;
        }
        BCPortalDeepLink portalDeepLink = deepLink;
        String llResource = "portal/" + portalDeepLink.getPortalDeepLink() + buildQueryString(getParams);
        BCRestRequest request = new BCRestRequest("portal/" + portalDeepLink.getPortalDeepLink(), BCRestRequestMethod.GET, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.GET.name(), llResource, null), getParams, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new UrlResponse(response);
    }

    /**
     * The merchant token is sent Base64-encoded (NO_WRAP) as "secret", and a null sessionReference
     * is sent as "new". Used tokens become a JSONArray, so both the body and the digest hold them
     * as a JSON array.
     */
    protected CardPaymentResult createSession(String accessToken, byte[] merchantToken, String cardReference, String sessionReference, String barcodeFormatList, LinkedList<UsedToken> usedTokens) throws BCRestHttpRequestException, JSONException, BCTokenJsonException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        LinkedHashMap<String, Object> postParams = new LinkedHashMap<>();
        postParams.put("secret", Base64.encodeToString(merchantToken, 2));
        postParams.put("card_id", cardReference);
        postParams.put("current", sessionReference == null ? "new" : sessionReference);
        postParams.put("stored_barcodes", barcodeFormatList);
        postParams.put("used_tokens", new JSONArray(BCTokenJsonUtil.toJsonArray(usedTokens)));
        BCRestRequest request = new BCRestRequest("sessions", BCRestRequestMethod.POST, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.POST.name(), "sessions", postParams), postParams, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new CardPaymentResult(response);
    }

    /**
     * pin_entry_mode is added only when the unlock type has a non-empty name. Otherwise the map is
     * empty and the signed path is plain "wallet".
     */
    protected CardListResponse fetchWallet(String accessToken, BCUnlockType unlockType) throws BCRestHttpRequestException, JSONException, BCTokenJsonException {
        LinkedHashMap<String, Object> getParams;
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        LinkedHashMap<String, Object> emptyParams = new LinkedHashMap<>();
        String unlockTypeName = unlockType == null ? null : unlockType.getUnlockTypeName();
        if (!TextUtils.isEmpty(unlockTypeName)) {
            getParams = new LinkedHashMap<>();
            getParams.put("pin_entry_mode", unlockTypeName);
        } else {
            getParams = emptyParams;
        }
        String llResource = "wallet" + buildQueryString(getParams);
        BCRestRequest request = new BCRestRequest("wallet", BCRestRequestMethod.GET, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.GET.name(), llResource, null), getParams, this.certificateSpec);
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new CardListResponse(response);
    }

    /**
     * Creates the wallet by sending the merchant token, Base64 NO_WRAP encoded, as "secret" to the
     * wallet path.
     */
    protected ReferenceResponse createWallet(String accessToken, byte[] merchantToken) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        LinkedHashMap<String, Object> postParams = new LinkedHashMap<>();
        postParams.put("secret", Base64.encodeToString(merchantToken, 2));
        String llResource = "wallet";
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.POST, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.POST.name(), llResource, postParams), postParams, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new ReferenceResponse(response);
    }

    /**
     * Same endpoint and method as createWallet, plus migration_code. The code bytes are turned
     * into a String with the platform default charset, which is UTF-8 on Android.
     */
    protected ReferenceResponse migrateWallet(String accessToken, byte[] merchantToken, byte[] migrationCode) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        LinkedHashMap<String, Object> postParams = new LinkedHashMap<>();
        postParams.put("secret", Base64.encodeToString(merchantToken, 2));
        postParams.put("migration_code", new String(migrationCode));
        String llResource = "wallet";
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.POST, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.POST.name(), llResource, postParams), postParams, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new ReferenceResponse(response);
    }

    /**
     * Returns nothing; success only means checkResponse did not throw.
     */
    protected void deleteWallet(String accessToken) throws BCRestHttpRequestException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        String llResource = "wallet";
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.DELETE, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.DELETE.name(), llResource, null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
    }

    /**
     * DELETE of cards/ plus the reference as given, with no encoding of the reference.
     */
    protected void deleteCard(String accessToken, String cardReference) throws BCRestHttpRequestException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        String llResource = "cards/" + cardReference;
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.DELETE, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.DELETE.name(), llResource, null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
    }

    /**
     * Sends amount as the tip_amount string. No response body is read.
     */
    protected void approveOrder(String accessToken, String merchantToken, int amount, String state) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        LinkedHashMap<String, Object> postParams = new LinkedHashMap<>();
        postParams.put("code", merchantToken);
        postParams.put("tip_amount", "" + amount);
        postParams.put("state", state);
        BCRestRequest request = new BCRestRequest("orders/approve", BCRestRequestMethod.POST, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.POST.name(), "orders/approve", postParams), postParams, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
    }

    /**
     * The path is the card reference itself, with no prefix. The ack value comes from the
     * acknowledge type, and a null type throws before sending.
     */
    protected void acknowledgeCard(String accessToken, String cardReference, BCAcknowledgeType acknowledgeType) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        LinkedHashMap<String, Object> postParams = new LinkedHashMap<>();
        postParams.put("ack", acknowledgeType.getValue());
        BCRestRequest request = new BCRestRequest("" + cardReference, BCRestRequestMethod.POST, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.POST.name(), "" + cardReference, postParams), postParams, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
    }

    /**
     * state is lower-cased before sending, so a null state throws NullPointerException.
     */
    protected void confirmMerchantToken(String accessToken, String merchantToken, String state) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        LinkedHashMap<String, Object> postParams = new LinkedHashMap<>();
        postParams.put("merchant_token", merchantToken);
        postParams.put("state", state.toLowerCase());
        String llResource = "merchant_tokens/confirm";
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.POST, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.POST.name(), llResource, postParams), postParams, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
    }

    /**
     * GET wallet/menus; the body is parsed into a card menu DTO.
     */
    protected BCTokenDtoCardMenu fetchCardMenus(String accessToken) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        String llResource = "wallet/menus";
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.GET, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.GET.name(), llResource, null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoCardMenu.Companion.fromJson(response.getResponseBody());
    }

    /**
     * Parses the body as a JSON object into a TokenRecord. A body that is not a JSON object throws
     * JSONException.
     */
    protected TokenRecord fetchCard(String bearerToken, String cardReference) throws BCRestHttpRequestException, JSONException, BCTokenJsonException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        String llResource = "cards/" + cardReference;
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.GET, buildHeaders(isFallbackHostEnabled, bearerToken, BCRestRequestMethod.GET.name(), llResource, null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new TokenRecord(new JSONObject(response.getResponseBody()));
    }

    /**
     * PUT on the wallet path with the old and new secrets, both Base64 NO_WRAP encoded.
     */
    protected void rotateWalletSecret(String accessToken, byte[] prevSecret, byte[] newSecret) throws BCRestHttpRequestException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        LinkedHashMap<String, Object> postParams = new LinkedHashMap<>();
        postParams.put("new_secret", Base64.encodeToString(newSecret, 2));
        postParams.put("prev_secret", Base64.encodeToString(prevSecret, 2));
        String llResource = "wallet";
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.PUT, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.PUT.name(), llResource, postParams), postParams, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
    }

    /**
     * card_id is sent only when it is non-empty. Otherwise the signed path is plain "wallet/menu".
     */
    protected BCTokenDtoCardMenu fetchCardMenu(String accessToken, String cardId) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        LinkedHashMap<String, Object> getParams = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(cardId)) {
            getParams.put("card_id", cardId);
        }
        String llResource = "wallet/menu" + buildQueryString(getParams);
        BCRestRequest request = new BCRestRequest("wallet/menu", BCRestRequestMethod.GET, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.GET.name(), llResource, null), getParams, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoCardMenu.Companion.fromJson(response.getResponseBody());
    }

    /**
     * GET vas_webview/discover; parsed like the other web-view URL calls.
     */
    public BCTokenDtoWebViewUrl fetchDiscoverWebViewUrl(String accessToken) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(resolveHost(isFallbackHostEnabled));
        String llResource = "vas_webview/discover";
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.GET, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.GET.name(), llResource, null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoWebViewUrl.Companion.fromJson(response.getResponseBody());
    }

    /**
     * Always uses the fallback host and signed headers, whatever the session flag says.
     */
    public BCTokenDtoSecurityMode fetchSecurityMode(String accessToken) throws BCRestHttpRequestException, JSONException {
        applyRootUrl(resolveHost(true));
        String llResource = "mode_select";
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.GET, buildHeaders(true, accessToken, BCRestRequestMethod.GET.name(), llResource, null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoSecurityMode.Companion.fromJson(response.getResponseBody());
    }

    /**
     * Uses the CA host and no certificate spec, but the authorization mode still follows the
     * session flag.
     */
    protected CertificateResponse fetchCertificate(String accessToken, String certificateId) throws BCRestHttpRequestException, JSONException {
        boolean isFallbackHostEnabled = isFallbackHostEnabled();
        applyRootUrl(buildBaseUrl());
        String llResource = "certificates/" + certificateId;
        BCRestRequest request = new BCRestRequest(llResource, BCRestRequestMethod.GET, buildHeaders(isFallbackHostEnabled, accessToken, BCRestRequestMethod.GET.name(), llResource, null), null);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new CertificateResponse(response);
    }

    String getLegalUrl() {
        return "https://" + resolveHost(false) + "/v1/legal";
    }

    private void applyRootUrl(String baseUrl) {
        this.restTemplate.setRootUrl("https://" + baseUrl + "/v1");
    }

    /**
     * A failure to read the flag counts as disabled, so requests use Bearer auth on the normal
     * host.
     */
    private boolean isFallbackHostEnabled() {
        try {
            return this.tokenStore.isEnabled();
        } catch (BCTokenException e) {
            return false;
        }
    }

    /**
     * Replaces the spec that later requests send and that signing uses for its key alias. Set it
     * before calling methods that rely on it.
     */
    protected void setClientCertificate(String alias, String signedCertificate) {
        this.certificateSpec = new BCRestRequestCertificateSpec(alias, signedCertificate);
    }

    /**
     * Stored as is and sent on every later request as X-Sdk-Host.
     */
    protected void setSdkHost(String sdkHost) {
        this.sdkHost = sdkHost;
    }

    /**
     * Takes effect from the next request's X-Language header.
     */
    protected void setLanguage(BCLanguage language) {
        this.language = language;
    }
}
