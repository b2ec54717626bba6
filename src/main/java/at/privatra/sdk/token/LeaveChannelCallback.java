/*
 * Message callback for a channel leave: it logs success, then passes the LeaveCallbacks' outer
 * object and its disconnectSocket value to WebSocketManagerImpl.disconnectSocketFor.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

class LeaveChannelCallback implements Lib__IMessageCallback {

    final WebSocketManagerImpl.LeaveCallbacks task;

    LeaveChannelCallback(WebSocketManagerImpl.LeaveCallbacks task) {
        this.task = task;
    }

    @Override
    public void onMessage(Lib__Envelope message) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - Left channel successfully.");
        WebSocketManagerImpl.disconnectSocketFor(task.outer, task.disconnectSocket);
    }
}
