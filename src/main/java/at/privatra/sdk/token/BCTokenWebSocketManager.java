/*
 * Declares the socket to the payment service and the callback through which its payment, token and
 * notification events reach the SDK. Builder.create always builds a WebSocketManagerImpl from the
 * context, environment, staging endpoint, domain, session and callback. Callers then drive it with
 * connect, disconnect and isConnected.
 */
package at.privatra.sdk.token;

import android.content.Context;

/**
 * The socket to the payment service: it carries the service's payment events to the callback.
 */
interface BCTokenWebSocketManager {

    interface BCTokenWebSocketPaymentCallback {
        void onRequestPaymentConfirmation(String cardId, long id, TokenInfo request, BCTransactionType transactionType);

        void onPaymentDidSucceed(String cardId, int amount, String currency, String currencySymbol, String merchantName);

        void onPaymentDidFail(String cardId, int amount, String currency, String currencySymbol, String merchantName);

        void onReceiveLoyaltyNotification();

        void onMerchantTokenUpdate(BCMerchantTokenMessage message);

        void onReceiveNotification(String cardId, long id, BCNotification notification);

        void onTokenBurned(String token, boolean isFinal);

        void onRequestMerchantTokenConfirmation(String cardId, long id, String headerMessage, TokenInfo details);
    }

    class Builder {
        /**
         * Passes every argument unchanged to WebSocketManagerImpl; the callback given here is the
         * one that receives the socket's events.
         */
        static BCTokenWebSocketManager create(Context context, BCTokenManager.Environment environment, String stagingEndpoint,
                                              BCDomain domain, TokenSession session, BCTokenWebSocketPaymentCallback paymentCallback) {
            return new WebSocketManagerImpl(context, environment, stagingEndpoint, domain, session, paymentCallback);
        }
    }

    void setLanguage(BCLanguage language);

    void setClientCertificateSpec(String clientCertificateAlias, String privateKeyAlias);

    void connect();

    void disconnect(boolean connect);

    boolean isConnected();
}
