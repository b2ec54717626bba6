/*
 * Relays token-burned messages from the socket channel: the raw payload is logged and handed, with
 * the manager from the shared SocketCallbacks, to WebSocketManagerImpl.dispatchTokenBurned without
 * reading or checking any field here.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

class TokenBurnedListener implements Lib__IMessageCallback {
	final WebSocketManagerImpl.SocketCallbacks listener;

	TokenBurnedListener(WebSocketManagerImpl.SocketCallbacks listener) {
            this.listener = listener;
        }
	
		@Override
        public void onMessage(Lib__Envelope envelope) {
            BCLog.d("BCTokenWebSocketManager", "WebSocket - on token burned: " + envelope.getPayload().toString());
            WebSocketManagerImpl.dispatchTokenBurned(listener.getWebSocketManager(), envelope.getPayload());
        }
}
