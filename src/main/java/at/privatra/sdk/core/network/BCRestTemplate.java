package at.privatra.sdk.core.network;

import android.util.Log;

/**
 * REST client of the SDK: requests relative to a root url, synchronous or with a callback,
 * over TLS with the client certificate of the request's {@link BCRestRequestCertificateSpec}.
 */
public interface BCRestTemplate {

    enum Environment {
        PRODUCTION, SANDBOX, STAGING;

        /**
         * The android.util.Log threshold: production logs nothing.
         */
        int getLogLevel() {
            return this == PRODUCTION ? 9 : Log.DEBUG;
        }
    }

    class Builder {
        public static BCRestTemplate create(Environment environment) {
            return new BCRestTemplateImpl(environment);
        }
    }

    void cancelRequest(BCRestRequest request);

    void request(BCRestRequest request, BCRestTemplateCallback callback);

    void requestSecure(BCRestRequest request, BCRestTemplateCallback callback);

    BCRestResponse requestSecureSync(BCRestRequest request) throws BCRestHttpRequestException;

    BCRestResponse requestSync(BCRestRequest request) throws BCRestHttpRequestException;

    BCRestResponse requestSyncUseUrlParams(BCRestRequest request) throws BCRestHttpRequestException;

    void setRootUrl(String rootUrl);
}
