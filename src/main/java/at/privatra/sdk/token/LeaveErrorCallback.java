/*
 * Handles an error reply to a channel leave by tearing the socket down directly through the
 * manager, connecting again afterwards when the connect flag given at construction is true.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

class LeaveErrorCallback implements Lib__IMessageCallback {
    final WebSocketManagerImpl owner;
    final boolean connect;

    LeaveErrorCallback(WebSocketManagerImpl owner, boolean connect) {
        this.owner = owner;
        this.connect = connect;
    }

    @Override
    public void onMessage(Lib__Envelope envelope) {
        BCLog.d(WebSocketManagerImpl.LOG_TAG, "WebSocket - Unable to leave channel.");
        WebSocketManagerImpl.disconnectSocketFor(owner, connect);
    }
}
