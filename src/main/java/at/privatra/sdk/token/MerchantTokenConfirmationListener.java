/*
 * Handles merchant-token confirmation requests pushed over the Phoenix channel socket. For a
 * payload with a meta block it advances the token manager's notification counter to meta.id, reads
 * the card and transaction fields, hands a TokenInfo to the payment callback when one is
 * registered, and then acknowledges the notification through WebSocketManagerImpl.
 */
package at.privatra.sdk.token;

import android.text.TextUtils;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class MerchantTokenConfirmationListener implements Lib__IMessageCallback {
	final WebSocketManagerImpl.SocketCallbacks listener;

	MerchantTokenConfirmationListener(WebSocketManagerImpl.SocketCallbacks listener) {
            this.listener = listener;
        }
		@Override
        public void onMessage(Lib__Envelope envelope) {
            BCLog.d("BCTokenWebSocketManager", "WebSocket - on merchant token confirmation request: " + envelope.getPayload().toString());

            WebSocketManagerImpl webSocketManager = listener.getWebSocketManager();
            JSONObject payload = envelope.getPayload();
            try {
                // A payload whose meta is missing or null is ignored entirely: no counter update,
                // callback or acknowledgement.
                if (!payload.isNull("meta")) {
                    long notificationId = payload.getJSONObject("meta").getLong("id");
                    BCLog.d("BCTokenWebSocketManager", "WebSocket - notification id: " + notificationId);
                    // The counter moves before the other fields are read, so a payload lacking,
                    // for example, trx_amount still advances it but throws JSONException before
                    // the acknowledgement is sent.
                    WebSocketManagerImpl.getTokenManager(webSocketManager).updateCounter(notificationId);
                    String cardId = payload.getString("card_id");
                    String headerMessage = payload.getString("header_message");
                    String merchantName = payload.getString("merchant_name");
                    String currencyCode = payload.getString("currency_code");
                    String currencySymbol = payload.getString("currency_symbol");
                    int trxAmount = payload.getInt("trx_amount");
                    String merchantToken = payload.getString("merchant_token");
                    // The callback fires only for a non-empty token and a non-negative id;
                    // otherwise the notification is still acknowledged.
                    if (!TextUtils.isEmpty(merchantToken) && notificationId >= 0L) {
                        BCTokenWebSocketManager.BCTokenWebSocketPaymentCallback callback =
                                WebSocketManagerImpl.getPaymentCallback(webSocketManager);
                        if (callback != null) {
                            callback.onRequestMerchantTokenConfirmation(cardId, notificationId, headerMessage,
                                    new TokenInfo(merchantToken, trxAmount, currencyCode, currencySymbol,
                                            merchantName, false, null));
                        }
                    }
                    WebSocketManagerImpl.acknowledgeNotificationFor(webSocketManager, notificationId);
                }
            } catch (BCTokenException | JSONException | IOException | IllegalArgumentException e) {
                BCLog.e("BCTokenWebSocketManager", "WebSocket - Failed to handle merchant token message");
            }
        }
}
