/*
 * Forwards merchant-token update messages from the socket channel: the raw payload is logged and
 * passed unchanged, with the manager taken from the shared SocketCallbacks, to
 * WebSocketManagerImpl.dispatchMerchantTokenUpdate; no field is read or checked here.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

class MerchantTokenUpdateListener implements Lib__IMessageCallback {
	final WebSocketManagerImpl.SocketCallbacks listener;

	MerchantTokenUpdateListener(WebSocketManagerImpl.SocketCallbacks listener) {
            this.listener = listener;
        }
	
		@Override
        public void onMessage(Lib__Envelope envelope) {
            BCLog.d("BCTokenWebSocketManager", "WebSocket - on merchant token update: " + envelope.getPayload().toString());
            WebSocketManagerImpl.dispatchMerchantTokenUpdate(listener.getWebSocketManager(), envelope.getPayload());
        }
}
