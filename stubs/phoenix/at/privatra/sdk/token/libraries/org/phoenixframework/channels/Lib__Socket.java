// Stand-in for the Phoenix channels client (JavaPhoenixChannels, repackaged), which no registry serves: a small
// client on OkHttp's WebSocket with org.json payloads that speaks the Phoenix JSON frames ({"topic","event","payload","ref"}).
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import at.privatra.sdk.core.network.BCRestRequestCertificateSpec;
import at.privatra.sdk.core.network.BCRestSSLSocketFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection to a Phoenix endpoint (wss://.../websocket?...), presenting the client certificate of the
 * given spec. Pushes made before the connection opens are sent once it does; a heartbeat keeps it open.
 */
public class Lib__Socket {
    private static final long HEARTBEAT_INTERVAL_MS = 7000;
    private static final long RECONNECT_INTERVAL_MS = 5000;

    private final String endpointUri;
    private final BCRestRequestCertificateSpec certificateSpec;
    private final List<Lib__Channel> channels = new CopyOnWriteArrayList<>();
    private final List<Lib__ISocketOpenCallback> openCallbacks = new CopyOnWriteArrayList<>();
    private final List<Lib__IErrorCallback> errorCallbacks = new CopyOnWriteArrayList<>();
    private final List<String> sendBuffer = new ArrayList<>();
    private final AtomicInteger refs = new AtomicInteger();
    private boolean reconnectOnFailure = true;
    private WebSocket webSocket;
    private boolean connected;
    private Timer timer;

    public Lib__Socket(String endpointUri, BCRestRequestCertificateSpec certificateSpec) {
        this.endpointUri = endpointUri;
        this.certificateSpec = certificateSpec;
    }

    public void reconectOnFailure(boolean reconnectOnFailure) {
        this.reconnectOnFailure = reconnectOnFailure;
    }

    public Lib__Socket onOpen(Lib__ISocketOpenCallback callback) {
        openCallbacks.add(callback);
        return this;
    }

    public Lib__Socket onError(Lib__IErrorCallback callback) {
        errorCallbacks.add(callback);
        return this;
    }

    public Lib__Channel chan(String topic, JSONObject payload) {
        Lib__Channel channel = new Lib__Channel(topic, payload, this);
        channels.add(channel);
        return channel;
    }

    public void removeAllChannels() {
        channels.clear();
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized void connect() throws IOException {
        disconnect();
        OkHttpClient client;
        try {
            BCRestSSLSocketFactory tls = new BCRestSSLSocketFactory();
            client = new OkHttpClient.Builder()
                    .sslSocketFactory(tls.getSSLSocketFactory(certificateSpec), tls.getTrustManager())
                    .build();
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed to set up TLS for the socket.", e);
        }
        // OkHttp takes the ws(s) URL as http(s) and upgrades the connection
        webSocket = client.newWebSocket(new Request.Builder().url(endpointUri).build(), new Listener());
    }

    public synchronized void disconnect() throws IOException {
        stopTimer();
        connected = false;
        if (webSocket != null) {
            webSocket.close(1000, "disconnect");
            webSocket = null;
        }
    }

    String makeRef() {
        return String.valueOf(refs.incrementAndGet());
    }

    synchronized void send(Lib__Envelope envelope) throws IOException {
        String frame;
        try {
            frame = envelope.toJson();
        } catch (JSONException e) {
            throw new IOException("Failed to encode the frame.", e);
        }
        if (!connected) {
            sendBuffer.add(frame);
        } else if (!webSocket.send(frame)) {
            throw new IOException("The socket is closed.");
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (Lib__Socket.this) {
                if (socket != webSocket) return;
                connected = true;
                for (String frame : sendBuffer) {
                    socket.send(frame);
                }
                sendBuffer.clear();
                timer = new Timer("phoenix-heartbeat", true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            send(new Lib__Envelope("phoenix", "heartbeat", new JSONObject(), makeRef()));
                        } catch (IOException ignored) {
                            // the failure callback tells of a closed socket
                        }
                    }
                }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS);
            }
            for (Lib__ISocketOpenCallback callback : openCallbacks) {
                callback.onOpen();
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            Lib__Envelope envelope;
            try {
                envelope = Lib__Envelope.fromJson(text);
            } catch (JSONException e) {
                return;
            }
            // Frames go only to the channels of their topic; this stub has no socket-wide message
            // callbacks, which the JavaPhoenixChannels socket also calls for every frame.
            for (Lib__Channel channel : channels) {
                if (channel.topic.equals(envelope.topic)) {
                    channel.trigger(envelope);
                }
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }

        /**
         * A close only marks the socket down and stops the heartbeat; this stub has no close
         * callbacks, unlike the JavaPhoenixChannels socket, which also tells the close callbacks
         * registered with it.
         */
        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            synchronized (Lib__Socket.this) {
                if (socket == webSocket) {
                    connected = false;
                    stopTimer();
                }
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            synchronized (Lib__Socket.this) {
                if (socket != webSocket) return;
                connected = false;
                stopTimer();
            }
            for (Lib__IErrorCallback callback : errorCallbacks) {
                callback.onError(String.valueOf(t));
            }
            if (reconnectOnFailure) {
                new Timer("phoenix-reconnect", true).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            connect();
                        } catch (IOException e) {
                            onFailure(webSocket, e, null);
                        }
                    }
                }, RECONNECT_INTERVAL_MS);
            }
        }
    }
}
