package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IErrorCallback;

import java.util.Timer;

/**
 * The socket's reconnect policy: after a failure it tries again, waiting 2, 4, 8, 16 and 32
 * seconds, and gives up after the fifth try until the next connect.
 */
class ErrorCallback implements Lib__IErrorCallback {
    private static final int MAX_RECONNECTS = 5;
    final WebSocketManagerImpl owner;

    ErrorCallback(WebSocketManagerImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onError(String reason) {
        BCLog.e(WebSocketManagerImpl.LOG_TAG, "WebSocket - error: " + reason);
        int count = WebSocketManagerImpl.getReconnectCount();
        if (count < MAX_RECONNECTS) {
            WebSocketManagerImpl.setReconnectCount(count + 1);
            new Timer(true).schedule(owner.new ReconnectTask(), 2000L << count);
        }
    }
}
