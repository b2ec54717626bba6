// Stand-in for the Phoenix channels client (JavaPhoenixChannels, repackaged), which no registry serves: a small
// client on OkHttp's WebSocket with org.json payloads that speaks the Phoenix JSON frames ({"topic","event","payload","ref"}).
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import org.json.JSONException;
import org.json.JSONObject;

/** One frame: the topic, the event, its payload and the ref that ties a reply to its push. */
public class Lib__Envelope {
    final String topic;
    final String event;
    final JSONObject payload;
    final String ref;

    Lib__Envelope(String topic, String event, JSONObject payload, String ref) {
        this.topic = topic;
        this.event = event;
        this.payload = payload == null ? new JSONObject() : payload;
        this.ref = ref;
    }

    static Lib__Envelope fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        return new Lib__Envelope(json.getString("topic"), json.getString("event"),
                json.optJSONObject("payload"), json.isNull("ref") ? null : json.getString("ref"));
    }

    String toJson() throws JSONException {
        return new JSONObject().put("topic", topic).put("event", event).put("payload", payload)
                .put("ref", ref == null ? JSONObject.NULL : ref).toString();
    }

    public JSONObject getPayload() {
        return payload;
    }
}
