package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One handler per message type; getMessageType names the type that handlePayload accepts.
 */
abstract class JsonMessageHandler {

    /**
     * parse and handle a specific payload
     * @param payload the json payload to handle
     */
    abstract void handlePayload(JSONObject payload) throws JSONException, BCTokenJsonException;

    /**
     * return the message type the handler supports
     * @return the message type the handler supports
     */
    abstract String getMessageType();

    /**
     * the JSON text of the message, as getMessageType builds it
     */
    String toJson() {
        return getMessageType();
    }
}
