// Stand-in for the Phoenix channels client (JavaPhoenixChannels, repackaged), which no registry serves: a small
// client on OkHttp's WebSocket with org.json payloads that speaks the Phoenix JSON frames ({"topic","event","payload","ref"}).
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import java.util.ArrayList;
import java.util.List;

/**
 * A push on a channel; the server's phx_reply with the same ref carries the status ("ok", "error")
 * that picks the callbacks. A reply that comes before a receive call is kept for it.
 */
public class Lib__Push {
    final String ref;
    private final List<Object[]> hooks = new ArrayList<>();
    private Lib__Envelope reply;

    Lib__Push(String ref) {
        this.ref = ref;
    }

    public synchronized Lib__Push receive(String status, Lib__IMessageCallback callback) {
        if (reply != null && status.equals(reply.payload.optString("status"))) {
            callback.onMessage(reply);
        }
        hooks.add(new Object[]{status, callback});
        return this;
    }

    synchronized void onReply(Lib__Envelope envelope) {
        reply = envelope;
        for (Object[] hook : hooks) {
            if (hook[0].equals(envelope.payload.optString("status"))) {
                ((Lib__IMessageCallback) hook[1]).onMessage(envelope);
            }
        }
    }
}
