package at.privatra.sdk.core.network;

/**
 * Receives the result of an asynchronous {@link BCRestTemplate} request on the main thread.
 */
public interface BCRestTemplateCallback {
    void onResult(BCRestResponse response);

    void onError(BCRestHttpRequestException error);
}
