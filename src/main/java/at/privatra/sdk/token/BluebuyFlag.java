/*
 * Carries one boolean, read from the "bluebuy" field of a JSON payload and written back as a
 * one-entry JSON object built by BCTokenJsonUtil. The constructor parses through handlePayload,
 * and toString returns the same JSON text as getMessageType.
 */
package at.privatra.sdk.token;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class BluebuyFlag extends JsonMessageHandler {
    private boolean flag;

    protected BluebuyFlag(final JSONObject payloadObject) throws JSONException {
        handlePayload(payloadObject);
    }

    @Override
    String getMessageType() {
        final LinkedHashMap<String, BCTokenJsonUtil.BCJsonEntry> payload = new LinkedHashMap<>();
        payload.put("bluebuy", new BCTokenJsonUtil.BCJsonEntry(this.flag + ""));

        return BCTokenJsonUtil.toJsonObject(payload);
    }

    @Override
    void handlePayload(final JSONObject payloadObject) throws JSONException {
        if (payloadObject != null) {
            // A null payload or a missing or JSON-null field leaves the flag at its previous
            // value, which is false for a new object.
            if (!payloadObject.isNull("bluebuy")) {
                this.flag = payloadObject.getBoolean("bluebuy");
            }
        }
    }

    protected boolean getFlag() {
        return flag;
    }

    @Override
    public String toString() {
        return this.getMessageType();
    }

}
