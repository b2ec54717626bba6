package at.privatra.sdk.core.network;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.Logger;

/**
 * Implementation of the PrivaTra Sdk rest template interface.
 */
class BCRestTemplateImpl implements BCRestTemplate {

    private final BCRestHttpRequestUtil httpClient;
    private String rootUrl;

    /**
     * Creates an configured instance of the RestTemplate.
     *
     * @param environment The {@link Environment} used for the current context.
     */
    protected BCRestTemplateImpl(Environment environment) {
        // create logger
        Logger logger = new Logger();
        logger.setLogLevel(environment.getLogLevel());

        // set logger for networklogger
        NetworkLogger.setLogger(logger);

        // init httpClient
        httpClient = new BCRestHttpRequestUtil();
    }

    /**
     * Does a synchron REST call.
     *
     * @param request The request that will performed.
     * @param addTlsVersion Whether the request is secure.
     * @param useHeaderParams Are headers set.
     * @return The {@link BCRestResponse} from the server.
     * @throws BCRestHttpRequestException Unspecific exception when the rest call fails.
     */
    private BCRestResponse performRequest(final BCRestRequest request,
                                          final boolean addTlsVersion,
                                          final boolean useHeaderParams)
        throws BCRestHttpRequestException {
        if (request == null) {
            throw new RuntimeException("BCRestRequest is null.");
        }

        try {
            // block until request finished
            BCRestResponse response = httpClient.makeRequest(request,
                    rootUrl,
                    addTlsVersion,
                    useHeaderParams);

            return response;
        } catch (Exception e) {
            if (e instanceof BCRestHttpRequestException) {
                throw (BCRestHttpRequestException) e;
            } else {
                throw new BCRestHttpRequestException(e.getMessage());
            }
        }
    }

    /**
     * Performing the async REST call.
     *
     * @param request The async request.
     * @param tlsVersion Whether the request is secure.
     * @param callback The callback informed after the response arrived.
     */
    private void executeAsync(final BCRestRequest request,
                              final boolean tlsVersion,
                              final BCRestTemplateCallback callback) {
        if (callback == null) {
            throw new RuntimeException("BCRestTemplateCallback is null.");
        }
        if (request == null) {
            throw new RuntimeException("BCRestRequest is null.");
        }

        BCBackgroundTask<Void, Void, BCRestResponse> task = new BCBackgroundTask<Void, Void, BCRestResponse>() {

            @Override
            protected BCRestResponse handleBackground(Void... params) throws Exception {
                // Do this in background.
                BCRestResponse response = httpClient.makeRequest(request,
                        rootUrl,
                        tlsVersion,
                        true);
                return response;
            }

            @Override
            protected void handleError(Exception error) {
                NetworkLogger.logError("BCRestTemplate", error.getMessage());
                if (callback != null) {
                    if (error instanceof BCRestHttpRequestException) {
                        callback.onError((BCRestHttpRequestException) error);
                    } else {
                        callback.onError(new BCRestHttpRequestException(error.getMessage()));
                    }
                }
            }

            @Override
            protected void handleResult(BCRestResponse bcRestResponse) {
                // inform caller
                if (callback != null) {
                    callback.onResult(bcRestResponse);
                }
            }
        };
        // start with thread pool
        task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void cancelRequest(BCRestRequest request) {
        httpClient.cancelRequest(request);
    }

    @Override
    public void request(BCRestRequest request, BCRestTemplateCallback callback) {
        executeAsync(request, false, callback);
    }

    @Override
    public void requestSecure(BCRestRequest request, BCRestTemplateCallback callback) {
        executeAsync(request, true, callback);
    }

    @Override
    public BCRestResponse requestSecureSync(final BCRestRequest request)
        throws BCRestHttpRequestException {
        return performRequest(request, true, true);
    }

    @Override
    public BCRestResponse requestSync(final BCRestRequest request)
        throws BCRestHttpRequestException {
        return performRequest(request, false, true);
    }

    @Override
    public BCRestResponse requestSyncUseUrlParams(BCRestRequest request)
        throws BCRestHttpRequestException {
        return performRequest(request, false, false);
    }

    @Override
    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

}
