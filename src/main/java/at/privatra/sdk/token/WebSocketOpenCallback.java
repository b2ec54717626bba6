package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__ISocketOpenCallback;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Socket;

/**
 * Internal callback for reacting to WebSocket open events.
 */

class WebSocketOpenCallback implements Lib__ISocketOpenCallback {

    /**
     * Gives access to the owning manager and its socket.
     */
    final WebSocketManagerImpl.SocketCallbacks handler;

    @Override
    public void onOpen() {
        final Lib__Socket socket = WebSocketManagerImpl.getSocket(this.handler.webSocketManager);
        // The retry count is reset only when a socket exists and reports connected. An open event
        // without one keeps the count.
        if (socket != null && socket.isConnected()) {
            BCLog.d("BCTokenWebSocketManager", "WebSocket - connected, reset retry counter");
            WebSocketManagerImpl.setReconnectCount(0);
        }
    }

    /**
     * internal constructor
     *
     * @param handler to base the callback behaviour on
     */
    WebSocketOpenCallback(WebSocketManagerImpl.SocketCallbacks handler) {
        this.handler = handler;
    }
}
