/*
 * Answers each WebSocket ping by sending its payload back as a "pong" push on the channel of the
 * manager reached through the given socket callbacks. If that push throws an IOException, the
 * error is logged and the ping gets no reply.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Channel;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

import java.io.IOException;

/**
 * Internal callback for reacting to WebSocket ping messages.
 */

class PingMessageCallback implements Lib__IMessageCallback {

    final WebSocketManagerImpl.SocketCallbacks handler;

    @Override
    public void onMessage(Lib__Envelope envelope) {
        try {
            BCLog.d("BCTokenWebSocketManager", "WebSocket - on ping: " + envelope.getPayload().toString());
            // The channel is looked up again for every message instead of being stored, so
            // whichever channel is current gets used; when it is null, no pong is sent.
            final Lib__Channel channel = WebSocketManagerImpl.getChannel(this.handler.webSocketManager);
            if (channel != null) {
                channel.push("pong", envelope.getPayload());
            }
        } catch (IOException e) {
            BCLog.e("BCTokenWebSocketManager", e.getMessage());
        }
    }

    /**
     * internal constructor
     *
     * @param handler to base the callback behaviour on
     */
    PingMessageCallback(WebSocketManagerImpl.SocketCallbacks handler) {
        this.handler = handler;
    }

}
