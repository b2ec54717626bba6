// Stand-in for the payment service's Phoenix channel: one WebSocket connection (wss://<host>/socket/websocket?jwt=..)
// of one wallet, JSON frames {"topic","event","payload","ref"}. It answers heartbeat, phx_join (on the topic that the
// JWT names, then replaying the events the client has not acknowledged as "cached_events") and phx_leave with
// phx_reply, hands every other push of the client to PaymentService, and sends the events the service pushes.
package standin;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PaymentChannel extends WebSocketListener {

    final String walletId;
    private final String topic;
    private final PaymentService service;
    private WebSocket socket;

    PaymentChannel(PaymentService service, String walletId, String topic) {
        this.service = service;
        this.walletId = walletId;
        this.topic = topic;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        socket = webSocket;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            JSONObject frame = new JSONObject(text);
            answer(frame, frame.getString("topic"), frame.getString("event"),
                    frame.optJSONObject("payload") != null ? frame.optJSONObject("payload") : new JSONObject());
        } catch (JSONException e) {
            webSocket.close(1003, "not a Phoenix frame");
        }
    }

    private void answer(JSONObject frame, String frameTopic, String event, JSONObject payload) throws JSONException {
        try {
            if (frameTopic.equals("phoenix") && event.equals("heartbeat")) {
                reply(frame, "ok", new JSONObject());
            } else if (!frameTopic.equals(topic)) {
                reply(frame, "error", new JSONObject().put("reason", "unmatched topic"));
            } else if (event.equals("phx_join")) {
                JSONArray missed = service.join(this, payload);
                reply(frame, missed != null ? "ok" : "error", new JSONObject());
                if (missed != null && missed.length() > 0) push("cached_events", new JSONObject().put("events", missed));
            } else if (event.equals("phx_leave")) {
                service.leave(this);
                reply(frame, "ok", new JSONObject());
            } else {
                // Other events are handed on even when no phx_join came first, unlike a Phoenix
                // server, which answers a push to a topic not yet joined with an unmatched topic
                // error.
                service.received(this, event, payload);
                reply(frame, "ok", new JSONObject());
            }
        } catch (Exception e) {
            // A failing event is answered with an error reply and the channel stays open, whereas
            // a crashing Phoenix channel sends phx_error and ends the join.
            reply(frame, "error", new JSONObject().put("reason", String.valueOf(e)));
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        service.leave(this);
        webSocket.close(1000, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        service.leave(this);
    }

    void push(String event, JSONObject payload) throws JSONException {
        socket.send(new JSONObject().put("topic", topic).put("event", event).put("payload", payload).put("ref", JSONObject.NULL).toString());
    }

    private void reply(JSONObject frame, String status, JSONObject response) throws JSONException {
        socket.send(new JSONObject().put("topic", frame.getString("topic")).put("event", "phx_reply")
                .put("payload", new JSONObject().put("status", status).put("response", response))
                .put("ref", frame.opt("ref")).put("join_ref", frame.opt("join_ref")).toString());
    }
}
