/*
 * Callback for a successful channel join that only logs a debug line under the socket manager's
 * tag; it keeps nothing from the owner it is given.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

class JoinOkCallback implements Lib__IMessageCallback {

    JoinOkCallback(WebSocketManagerImpl owner) {
    }

    @Override
    public void onMessage(Lib__Envelope envelope) {
        BCLog.d(WebSocketManagerImpl.LOG_TAG, "WebSocket - joined channel.");
    }
}
