/*
 * Forwards the full payload of each "signature" channel event to the manager's signature handler,
 * which signs the transaction data when its barcode is known and may answer with a signed_tx push.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

class SignatureCallback implements Lib__IMessageCallback {
    final WebSocketManagerImpl owner;

    SignatureCallback(WebSocketManagerImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onMessage(Lib__Envelope envelope) {
        BCLog.d(WebSocketManagerImpl.LOG_TAG, "WebSocket - on signature: " + envelope.getPayload().toString());
        WebSocketManagerImpl.dispatchSignatureRequest(owner, envelope.getPayload());
    }
}
