// Stand-in for the Phoenix channels client (JavaPhoenixChannels, repackaged), which no registry serves: a small
// client on OkHttp's WebSocket with org.json payloads that speaks the Phoenix JSON frames ({"topic","event","payload","ref"}).
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** A topic on the socket: join and leave it, push events to it, and receive its events by name. */
public class Lib__Channel {
    final String topic;
    private final JSONObject joinPayload;
    private final Lib__Socket socket;
    private final Map<String, List<Lib__IMessageCallback>> bindings = new ConcurrentHashMap<>();
    private final Map<String, Lib__Push> pending = new ConcurrentHashMap<>();

    Lib__Channel(String topic, JSONObject joinPayload, Lib__Socket socket) {
        this.topic = topic;
        this.joinPayload = joinPayload;
        this.socket = socket;
    }

    public Lib__Channel on(String event, Lib__IMessageCallback callback) {
        bindings.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(callback);
        return this;
    }

    public Lib__Push join() throws IOException {
        return push("phx_join", joinPayload);
    }

    public Lib__Push leave() throws IOException {
        return push("phx_leave", new JSONObject());
    }

    public Lib__Push push(String event, JSONObject payload) throws IOException {
        Lib__Push push = new Lib__Push(socket.makeRef());
        pending.put(push.ref, push);
        socket.send(new Lib__Envelope(topic, event, payload, push.ref));
        return push;
    }

    /** A frame for this topic: a reply goes to its push, an event to the callbacks bound to its name. */
    void trigger(Lib__Envelope envelope) {
        if ("phx_reply".equals(envelope.event)) {
            Lib__Push push = envelope.ref == null ? null : pending.remove(envelope.ref);
            if (push != null) {
                push.onReply(envelope);
            }
            return;
        }
        List<Lib__IMessageCallback> callbacks = bindings.get(envelope.event);
        if (callbacks != null) {
            for (Lib__IMessageCallback callback : callbacks) {
                callback.onMessage(envelope);
            }
        }
    }
}
