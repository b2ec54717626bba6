/*
 * Receives charge messages from a Phoenix channel, logs each payload and passes it, together with
 * the manager of the owning socket callbacks, to the static charge dispatcher in
 * WebSocketManagerImpl.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

class ChargeMessageListener implements Lib__IMessageCallback {

	/**
	 * Supplies the manager that is handed on with every charge payload.
	 */
	final WebSocketManagerImpl.SocketCallbacks owner;

	ChargeMessageListener(WebSocketManagerImpl.SocketCallbacks owner) {
		this.owner = owner;
	}

	// Forwards charge messages received over the web socket
	@Override
	public void onMessage(Lib__Envelope envelope) {
		BCLog.d("BCTokenWebSocketManager", "WebSocket - on charge: " + envelope.getPayload().toString());
		WebSocketManagerImpl.dispatchChargeNotification(owner.manager, envelope.getPayload());
	}

}
