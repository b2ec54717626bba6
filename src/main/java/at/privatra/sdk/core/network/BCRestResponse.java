/*
 * Holds one HTTP reply: status code and message are fixed at construction, while body and header
 * map are filled in afterwards through the setters by BCRestHttpRequestUtil. The body stays null
 * when no stream was available.
 */
package at.privatra.sdk.core.network;

import java.util.List;
import java.util.Map;

public class BCRestResponse {
    private int responseCode;
    private String responseMessage;
    private String responseBody;
    private Map<String, List<String>> responseHeader;

    public BCRestResponse(int code, String message) {
        this.responseCode = code;
        this.responseMessage = message;
    }

    /**
     * Returns null both when no header map was set and when the key is absent, so asking for a
     * header the reply lacks yields null, not an empty list.
     */
    public List<String> getResponseHeaderEntry(String key) {
        List<String> value = null;
        if (responseHeader != null) {
            if (responseHeader.containsKey(key)) {
                value = responseHeader.get(key);
            }
        }
        return value;
    }

    public BCRestResponse(int code, String message, String responseBody, Map<String, List<String>> head) {
        this(code, message);
        this.responseBody = responseBody;
        this.responseHeader = head;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Map<String, List<String>> getResponseHeader() {
        return responseHeader;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public void setResponseHeader(Map<String, List<String>> responseHeader) {
        this.responseHeader = responseHeader;
    }
}
