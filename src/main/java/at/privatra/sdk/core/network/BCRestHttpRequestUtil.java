/*
 * Performs HTTPS requests described by BCRestRequest and turns the reply into a BCRestResponse.
 * makeRequest submits executeRequest to a shared cached thread pool, records the Future in a
 * static map keyed by request URL and blocks for up to four minutes; cancelRequest uses that same
 * map to interrupt a pending call. executeRequest builds the URL and connection per HTTP method,
 * optionally installs a client-certificate socket factory, then reads status, headers and body.
 * Failures reach the caller as BCRestHttpRequestException.
 */
package at.privatra.sdk.core.network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Helper class for executing HTTPS request. It does the actual HTTP request and manages
 * multiple parallel requests. Requests time out after four minutes.
 */
class BCRestHttpRequestUtil {

    // Thread pool for parallel request
    private final static ExecutorService executor = Executors.newCachedThreadPool(Executors
            .defaultThreadFactory());

    // List of running requests. Used to cancel a specific request.
    private static Map<String, Future<BCRestResponse>> requests = new HashMap<>();

    // Helper object to load ssl certificate and return a custom ssl socket factory.
    private BCRestSSLSocketFactory sslSocketFactory = new BCRestSSLSocketFactory();

    protected BCRestHttpRequestUtil() {
    }

    /**
     * Build HttpUrl query string from BCRestParamsObject
     *
     * @param params the params to use for building query string
     * @return the query string in url format
     * @throws UnsupportedEncodingException
     */
    private String buildQueryString(LinkedHashMap<String, Object> params)
            throws UnsupportedEncodingException {

        // Joins entries in the map's insertion order as key=value pairs separated by &, both sides
        // URL-encoded as UTF-8; a null value yields an empty value, so {a: "x y", b: null} becomes
        // a=x+y&b=.
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<?> it = params.entrySet().iterator();
        while (it.hasNext()) {
            @SuppressWarnings("rawtypes")
            Map.Entry pairs = (Map.Entry) it.next();
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode((String) pairs.getKey(), "UTF-8"));
            result.append("=");
            if (pairs.getValue() == null) {
                result.append("");
            } else {
                result.append(URLEncoder.encode(pairs.getValue().toString(), "UTF-8"));
            }
        }
        return result.toString();
    }

    /**
     * Executes the given request against the base url over HTTPS.
     *
     * @param request  the request to execute
     * @param baseUrl  the url the request url is appended to
     * @param secure   whether the client certificate of the request is used
     * @param jsonBody whether POST/PUT params are sent as JSON body instead of query string
     * @return response object
     * @throws BCRestHttpRequestException
     */
    BCRestResponse executeRequest(final BCRestRequest request, final String baseUrl, final boolean secure, final boolean jsonBody) throws BCRestHttpRequestException {
        int error = 0;

        HttpsURLConnection httpsurl = null;
        BCRestResponse response;
        // params_string only feeds the debug log and stays {} when the request has no params.
        String params_string = "{}";
        try {
            URL requestUrl;
            if (request.getUrl() != null) {
                // A relative URL is joined to baseUrl with a slash, so base "B" and url "users"
                // give "B/users"; a null URL targets baseUrl itself.
                requestUrl = new URL(baseUrl + "/" + request.getUrl());
            } else {
                requestUrl = new URL(baseUrl);
            }

            if (request.getParams() != null) {
                params_string = request.getParams().toString();
            }

            switch (request.getMethod()) {
                case POST:
                case PUT:
                    // Without jsonBody, POST and PUT params travel in the query string like GET
                    // and no body is written; with jsonBody they are sent as JSON below.
                    if (!jsonBody && request.getParams() != null) {
                        requestUrl = new URL(requestUrl + "?" + buildQueryString(request.getParams()));
                    }
                    // header
                    httpsurl = (HttpsURLConnection) requestUrl.openConnection();
                    if (request.getHeaders() != null) {
                        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                            httpsurl.addRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }
                    // In secure mode the socket factory is built from the request's certificate
                    // spec; a null spec passes no key managers.
                    if (secure) {
                        httpsurl.setSSLSocketFactory(
                                sslSocketFactory.getSSLSocketFactory(request.getCertificateSpec())
                        );
                    }

                    // Set after the caller's headers, so this replaces any Content-Type the
                    // request supplied.
                    httpsurl.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    httpsurl.setRequestMethod(request.getMethod().getValue());
                    httpsurl.setDoInput(true);
                    httpsurl.setDoOutput(true);
                    // getOutputStream opens the connection itself, so the body is on its way
                    // before connect() below, which then has no further effect.
                    if (jsonBody && request.getParams() != null) {
                        // The params map is serialized as one JSON object and written as UTF-8.
                        JSONObject obj = new JSONObject(request.getParams());
                        OutputStream os = httpsurl.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(obj.toString());
                        writer.flush();
                        writer.close();
                        os.close();
                    }
                    break;
                case GET:
                    // data
                    if (request.getParams() != null) {
                        requestUrl = new URL(requestUrl + "?" + buildQueryString(request.getParams()));
                    }
                    // header
                    httpsurl = (HttpsURLConnection) requestUrl.openConnection();
                    if (request.getHeaders() != null) {
                        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                            httpsurl.addRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }
                    if (secure) {
                        httpsurl.setSSLSocketFactory(
                                sslSocketFactory.getSSLSocketFactory(request.getCertificateSpec())
                        );
                    }
                    // GET sends no body; its params were already moved into the query string
                    // above.
                    httpsurl.setRequestProperty("Accept-Charset", "UTF-8");
                    httpsurl.setRequestMethod(request.getMethod().getValue());
                    break;
                case DELETE:
                    // header
                    httpsurl = (HttpsURLConnection) requestUrl.openConnection();
                    if (request.getHeaders() != null) {
                        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                            httpsurl.addRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }
                    if (secure) {
                        httpsurl.setSSLSocketFactory(
                                sslSocketFactory.getSSLSocketFactory(request.getCertificateSpec())
                        );
                    }
                    // DELETE never sends the params, neither in the URL nor in a body; only
                    // headers and the optional client certificate apply.
                    httpsurl.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    httpsurl.setRequestMethod(request.getMethod().getValue());
                    break;
            }


            NetworkLogger.logDebug(
                    "BCRestHttpRequestUtil",
                    "API Request to " + request.getMethod() + " " + requestUrl.toString() + " with data " + params_string
            );
            if (request.getHeaders() != null) {
                NetworkLogger.logDebug("BCRestHttpRequestUtil", "and header: " + request.getHeaders().toString());
            }

            httpsurl.connect();

            response = new BCRestResponse(httpsurl.getResponseCode(), httpsurl.getResponseMessage());
            NetworkLogger.logDebug("BCRestHttpRequestUtil", "API Response with code: " + httpsurl.getResponseCode());
            if (httpsurl.getHeaderFields() != null) {
                NetworkLogger.logDebug("BCRestHttpRequestUtil", "and header: " + httpsurl.getHeaderFields().toString());
            }
            response.setResponseHeader(httpsurl.getHeaderFields());

            InputStream is;
            // Only 200 and 201 read the normal stream; any other code, 204 included, reads the
            // error stream, which may be null when there is no body, leaving responseBody null.
            if (httpsurl.getResponseCode() == 200 || httpsurl.getResponseCode() == 201) {
                is = httpsurl.getInputStream();
            } else {
                is = httpsurl.getErrorStream();
            }

            if (is != null) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder response_robo = new StringBuilder();
                // readLine drops line terminators, so a body "a\nb" is stored as "ab".
                while ((line = rd.readLine()) != null) {
                    response_robo.append(line);
                }

                response.setResponseBody(response_robo.toString());
                NetworkLogger.logDebug("BCRestHttpRequestUtil", "API Response with data: " + response.getResponseBody());
            }
        } catch (Exception ex) {
            NetworkLogger.logError("BCRestHttpRequestUtil", "makeHttpURLENCODEDRequest failed");
            // If the failure came before a connection object existed, for instance a malformed
            // URL, only the original message is kept and errorCode stays 0.
            if (httpsurl == null) {
                throw new BCRestHttpRequestException(ex.getMessage());
            }
            // Otherwise the status is read back, so a failure after a 500 reply gives errorCode
            // 500 and a message starting "500 "; the exception thrown here is not an IOException,
            // so it passes the inner catch.
            try {
                error = httpsurl.getResponseCode();
                throw new BCRestHttpRequestException(error, error + " " + httpsurl.getResponseMessage());
            } catch (IOException e) {
                throw new BCRestHttpRequestException(ex.getMessage());
            }
        } finally {
            if (httpsurl != null) {
                // Disconnects on success and failure alike, after the body is already in memory.
                httpsurl.disconnect();
            }
        }

        return response;
    }

    /**
     * Executes the request on the thread pool and waits up to four minutes for its response.
     *
     * @return response object
     * @throws BCRestHttpRequestException
     */
    protected BCRestResponse makeRequest(final BCRestRequest request, final String baseUrl, final boolean secure, final boolean jsonBody) throws BCRestHttpRequestException {

        // The cached pool creates threads as needed, so concurrent makeRequest calls do not queue
        // behind each other.
        final Future<BCRestResponse> future = executor.submit(new Callable<BCRestResponse>() {
            @Override
            public BCRestResponse call() throws Exception {
                return executeRequest(request, baseUrl, secure, jsonBody);
            }
        });
        synchronized (requests) {
            // Keyed only by URL: a second concurrent request to the same URL overwrites this
            // entry, so cancelRequest then reaches only the newer one. The map is static and
            // shared, hence the synchronized blocks.
            requests.put(request.getUrl(), future);
        }

        BCRestResponse response;
        try {
            // 240000 ms is four minutes; the calling thread blocks here until the response, a
            // failure or the timeout.
            response = future.get(240000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // An ExecutionException wrapping BCRestHttpRequestException is unwrapped so the caller
            // sees executeRequest's own error with its status code.
            if (e.getCause() instanceof BCRestHttpRequestException) {
                throw (BCRestHttpRequestException) e.getCause();
            }
            // Timeouts, interrupts and cancellation end here; the task is interrupted and the
            // exception text becomes the message, e.g. after cancelRequest, get throws
            // CancellationException, reported by its toString().
            future.cancel(true);
            throw new BCRestHttpRequestException(e.toString());
        } finally {
            // Clean up request from list.
            synchronized (requests) {
                // Removes the entry only if it still points to this future, so a newer request to
                // the same URL keeps its registration.
                if (requests.get(request.getUrl()) == future) {
                    requests.remove(request.getUrl());
                }
            }
        }
        return response;
    }

    /**
     * Interrupts the latest request registered for this URL and drops it from the map; the waiting
     * makeRequest then fails with a wrapped CancellationException. An unknown URL is ignored.
     */
    protected void cancelRequest(BCRestRequest request) {
        String key = request.getUrl();
        synchronized (requests) {
            if (requests.containsKey(key)) {
                requests.get(key).cancel(true);
                requests.remove(key);
                NetworkLogger.logDebug("BCRestHttpRequestUtil", "request canceled: " + key);
            }
        }
    }
}
