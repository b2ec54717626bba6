/*
 * Holds what BCRestHttpRequestUtil needs for one call: a URL relative to the base URL (null
 * targets the base itself), the method, optional headers and params, and an optional
 * client-certificate spec. Only getters are offered, but the maps are kept as given, so later
 * changes by the caller show through.
 */
package at.privatra.sdk.core.network;

import java.util.LinkedHashMap;

/**
 * Object representing a request
 */
public class BCRestRequest {
    private String url;
    private BCRestRequestMethod method;
    private LinkedHashMap<String, String> headers;
    private LinkedHashMap<String, Object> params;
    private BCRestRequestCertificateSpec certificateSpec;

    public BCRestRequest(String url, BCRestRequestMethod method, LinkedHashMap<String, String> headers, LinkedHashMap<String, Object> params) {
        // Leaves the certificate spec null, so createKeyManagers loads no client certificate for
        // this request.
        this(url, method, headers, params, null);
    }

    public BCRestRequest(String url, BCRestRequestMethod method, LinkedHashMap<String, String> headers, LinkedHashMap<String, Object> params, BCRestRequestCertificateSpec certificateSpec) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.params = params;
        this.certificateSpec = certificateSpec;
    }

    public BCRestRequestCertificateSpec getCertificateSpec() {
        return certificateSpec;
    }

    public LinkedHashMap<String, String> getHeaders() {
        return headers;
    }

    public BCRestRequestMethod getMethod() {
        return method;
    }

    public LinkedHashMap<String, Object> getParams() {
        return params;
    }

    public String getUrl() {
        return url;
    }

}
