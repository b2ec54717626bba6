/*
 * Receives messages from the bundled channel library, logs each payload at debug level and
 * forwards it to WebSocketManagerImpl.dispatchMessageNotification together with the manager of the
 * SocketCallbacks given at construction.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;
import at.privatra.sdk.token.WebSocketManagerImpl.SocketCallbacks;

class WebSocketMessageListener implements Lib__IMessageCallback {
        @Override
        public void onMessage(Lib__Envelope envelope) {
            BCLog.d("BCTokenWebSocketManager", "WebSocket - on message: " + envelope.getPayload().toString());
            WebSocketManagerImpl.dispatchMessageNotification(this.owner.manager, envelope.getPayload());
        }

        /**
         * Set once by the constructor; its manager field is read on every message.
         */
        final SocketCallbacks owner;

        WebSocketMessageListener(SocketCallbacks callbacks) {
            super();
            this.owner = callbacks;
        }
}
