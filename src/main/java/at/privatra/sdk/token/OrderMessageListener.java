/*
 * Receives order messages from a Phoenix channel, logs each payload and passes it, together with
 * the manager of the owning socket callbacks, to the static order dispatcher in
 * WebSocketManagerImpl.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

class OrderMessageListener implements Lib__IMessageCallback {

	/**
	 * Supplies the manager that is handed on with every order payload.
	 */
	final WebSocketManagerImpl.SocketCallbacks owner;

	OrderMessageListener(WebSocketManagerImpl.SocketCallbacks owner) {
		this.owner = owner;
	}

	// Forwards order messages received over the web socket
	@Override
	public void onMessage(Lib__Envelope envelope) {
		BCLog.d("BCTokenWebSocketManager", "WebSocket - on order: " + envelope.getPayload().toString());
		WebSocketManagerImpl.dispatchOrderNotification(owner.manager, envelope.getPayload());
	}

}
