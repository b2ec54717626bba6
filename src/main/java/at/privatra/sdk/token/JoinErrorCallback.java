/*
 * Message callback that only logs "Unable to join" at debug level; it ignores the socket callbacks
 * passed to its constructor.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

class JoinErrorCallback implements Lib__IMessageCallback {
    JoinErrorCallback(WebSocketManagerImpl.SocketCallbacks socketCallbacks) {}
    @Override
    public void onMessage(Lib__Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - Unable to join.");

    }
}
