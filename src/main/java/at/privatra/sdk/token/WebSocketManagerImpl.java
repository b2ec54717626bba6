/*
 * Keeps one socket and one channel for a token session and turns channel events into payment
 * callbacks. connect() builds the socket URL from the environment, JWT and language in a
 * background task, joins the channel named by the JWT's topic claim and registers a listener per
 * event type; the static dispatch methods give channel callbacks access to the private handlers.
 * Most handlers advance the session counter, call the payment callback and push ack_notifications,
 * while signature requests are signed with an AndroidKeyStore key and answered with signed_tx.
 * disconnect() leaves the channel and arms a 10-second timer that forces the same teardown if no
 * leave reply arrives.
 */
package at.privatra.sdk.token;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestRequestCertificateSpec;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Channel;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Socket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebSocketManagerImpl implements BCTokenWebSocketManager {

    /**
     * Package-visible so the callback classes log under the same tag.
     */
    static final String LOG_TAG = "BCTokenWebSocketManager";

    private final Context context;
    private final BCTokenManager.Environment environment;
    /**
     * Replaces the default staging base endpoint inside the socket URL, but only when the
     * environment is STAGING and this value is non-empty; it takes precedence over the domain
     * swap.
     */
    private final String stagingEndpoint;
    /**
     * When it is BCN and the staging override does not apply, the environment's base endpoint in
     * the socket URL is swapped for the domain's.
     */
    private final BCDomain domain;
    /**
     * Supplies the JWT secret and the last notification id sent on join, records each handled
     * message id, keeps the barcode tags that signature requests check and stores loyalty
     * messages.
     */
    private final TokenSession notificationStore;
    /**
     * May be null; the order, charge, merchant-token, notification and token-burned handlers then
     * skip their callback but still acknowledge.
     */
    private final BCTokenWebSocketPaymentCallback paymentCallback;
    /**
     * Null until setClientCertificateSpec is called; it is handed to each new socket and its
     * private key alias selects the signing key, so signing before it is set fails inside
     * signWithPrivateKey and surfaces as TokenSdkException.
     */
    private BCRestRequestCertificateSpec clientCertificateSpec;

    /**
     * Its name becomes the locale query parameter, so a change only reaches the server on the next
     * connect.
     */
    private BCLanguage language = BCLanguage.DE;

    /**
     * Static, so one count is shared by every instance; connect() resets it to 0 and callbacks
     * read and write it through getReconnectCount and setReconnectCount.
     */
    private static int reconnectCount = 0;

    /**
     * Fallback armed by disconnect(); disconnectSocket cancels and clears it, so a teardown that
     * already happened is not repeated when the timer would fire.
     */
    private Timer disconnectTimer;

    /**
     * Both socket and channel are null while disconnected; they are assigned on the background
     * thread of connectSocket and cleared in disconnectSocket, and pushes are dropped while
     * channel is null.
     */
    private Lib__Socket socket;
    private Lib__Channel channel;


    protected WebSocketManagerImpl(Context context,
                                   BCTokenManager.Environment environment,
                                   String stagingEndpoint,
                                   BCDomain domain,
                                   TokenSession notificationStore,
                                   BCTokenWebSocketPaymentCallback paymentCallback) {
        this.context = context;
        this.environment = environment;
        this.stagingEndpoint = stagingEndpoint;
        this.domain = domain;
        this.notificationStore = notificationStore;
        this.paymentCallback = paymentCallback;
    }

    @Override
    public void setLanguage(BCLanguage language) {
        this.language = language;
    }

    /**
     * Error reply to a signature request, e.g.
     * {"bc_tx_id":"tx1","code":"not_found","result":"error","timestamp":1700}; it is dropped
     * without notice when no channel exists.
     */
    private void pushSignedTxError(String bcTxId, long timestamp) throws JSONException, IOException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("bc_tx_id", bcTxId);
        jsonObject.put("code", "not_found");
        jsonObject.put("result", "error");
        jsonObject.put("timestamp", timestamp);

        if (channel != null)
            channel.push("signed_tx", jsonObject);
    }

    /**
     * Success reply on the same signed_tx event, carrying the Base64 signature and result "ok";
     * likewise dropped when channel is null.
     */
    private void pushSignedTx(String bcTxId, String signature, long timestamp) throws JSONException, IOException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("bc_tx_id", bcTxId);
        jsonObject.put("signature", signature);
        jsonObject.put("result", "ok");
        jsonObject.put("timestamp", timestamp);

        if (channel != null)
            channel.push("signed_tx", jsonObject);
    }

    /**
     * Turns an order event into a payment confirmation request. The counter is updated before any
     * other field is read, so a payload missing a required field still advances it but throws
     * JSONException and is never acknowledged; a payload without meta is ignored entirely.
     */
    private void handleOrderNotification(JSONObject message) {
        try {
            if (!message.isNull("meta")) {
                final JSONObject metaJson = message.getJSONObject("meta");
                final long messageId = metaJson.getLong("id");
                BCLog.d(LOG_TAG, "WebSocket - notification id: " + messageId);
                notificationStore.updateCounter(messageId);

                // accept_tips defaults to false and transaction_type to the UNKNOWN constant's
                // name when absent; every other field here is required.
                final boolean acceptTips = message.optBoolean("accept_tips", false);
                final int totalAmount = message.getInt("amount");
                final String currency = message.getString("currency");
                final String currencySymbol = message.getString("currency_symbol");
                final String merchantName = message.getString("merchant_name");
                // order_id is read only so that a payload without it fails with JSONException
                // before the callback.
                message.getString("order_id");
                final String code = message.getString("code");
                final String cardId = message.getString("card_id");
                final String transactionType = message.optString("transaction_type", BCTransactionType.UNKNOWN.name());
                final JSONArray tipHintsArr;
                final int[] tipHints;

                // tip_hints such as [100, 200] become int[]{100, 200}; a missing or JSON-null key
                // gives null, not an empty array.
                if (!message.isNull("tip_hints") && (tipHintsArr = message.getJSONArray("tip_hints")) != null) {
                    tipHints = new int[tipHintsArr.length()];
                    for (int i = 0; i < tipHintsArr.length(); i++) {
                        tipHints[i] = tipHintsArr.getInt(i);
                    }
                } else {
                    tipHints = null;
                }

                // The callback needs a non-empty code, a non-negative id and a registered
                // callback, but the acknowledgement below is sent whichever way this check goes.
                if (!TextUtils.isEmpty(code) && messageId >= 0 && paymentCallback != null) {
                    // transaction_type is upper-cased and matched to a BCTransactionType constant;
                    // an unknown value throws IllegalArgumentException, which is caught below, so
                    // neither the callback nor the acknowledgement happens.
                    paymentCallback.onRequestPaymentConfirmation(
                            cardId,
                            messageId,
                            new TokenInfo(code, totalAmount, currency, currencySymbol, merchantName, acceptTips, tipHints),
                            BCTransactionType.valueOf(transactionType.toUpperCase())
                    );
                }

                acknowledgeNotification(messageId);
            }
        } catch (BCTokenException | JSONException | IOException | IllegalArgumentException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle approve");
        }
    }

    /**
     * Tears down the channel and socket and optionally starts a new connection. The pending
     * fallback timer is cancelled first so it cannot run a second teardown later, possibly against
     * a socket connected in the meantime. An IOException from the socket is only logged, and the
     * reconnect below still runs.
     */
    private void disconnectSocket(boolean connect) {

        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }

        try {

            // unsubscribe channels
            channel = null;

            if (socket != null) {
                // disconnect socket
                socket.removeAllChannels();
                socket.disconnect();
            }

            socket = null;

            BCLog.d(LOG_TAG, "WebSocket - disconnected.");

        } catch (IOException e) {
            BCLog.e(LOG_TAG, e.getMessage());
        }

        // With connect true the teardown becomes a restart through connectSocket, which opens a
        // new socket and channel in the background.
        if (connect) {
            connectSocket();
        }
    }

    /**
     * Reports a charge result: status "success" calls onPaymentDidSucceed, "failure" calls
     * onPaymentDidFail, and any other status only advances the counter and acknowledges. All six
     * fields are required, so one missing field throws before the status is checked and skips the
     * acknowledgement.
     */
    private void handleChargeNotification(JSONObject message) {
        try {
            if (!message.isNull("meta")) {
                final JSONObject metaJson = message.getJSONObject("meta");
                final long messageId = metaJson.getLong("id");
                BCLog.d(LOG_TAG, "WebSocket - notification id: " + messageId);
                notificationStore.updateCounter(messageId);


                final String status = message.getString("status");
                final int totalAmount = message.getInt("amount");
                final String currency = message.getString("currency");
                final String currencySymbol = message.getString("currency_symbol");
                final String merchantName = message.getString("merchant_name");
                final String cardId = message.getString("card_id");

                if (status != null && status.compareTo("success") == 0 && paymentCallback != null) {
                    paymentCallback.onPaymentDidSucceed(cardId, totalAmount, currency, currencySymbol, merchantName);
                } else if (status != null && status.compareTo("failure") == 0 && paymentCallback != null) {
                    paymentCallback.onPaymentDidFail(cardId, totalAmount, currency, currencySymbol, merchantName);
                }

                acknowledgeNotification(messageId);
            }
        } catch (BCTokenException | JSONException | IOException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle charge");
        }
    }

    /**
     * Stores a "message" event in the session with a fetched value of 0, tells the callback a
     * loyalty notification arrived, then acknowledges the id.
     */
    private void handleLoyaltyNotification(JSONObject message) {
        try {
            if (!message.isNull("meta")) {
                final JSONObject metaJson = message.getJSONObject("meta");
                final long messageId = metaJson.getLong("id");
                BCLog.d(LOG_TAG, "WebSocket - notification id: " + messageId);
                notificationStore.updateCounter(messageId);

                message.put("fetched", 0);
                notificationStore.storeJson(message);
                paymentCallback.onReceiveLoyaltyNotification();

                acknowledgeNotification(messageId);
            }
        } catch (BCTokenException | JSONException | IOException e) {
            BCLog.e(LOG_TAG, "WebSocket - Could not add key to notification", e);
        }
    }

    /**
     * Forwards a merchant token update; state is upper-cased and matched to a BCMerchantTokenState
     * constant, and an unknown state throws IllegalArgumentException, caught below, so that
     * message is not acknowledged.
     */
    private void handleMerchantTokenMessage(JSONObject message) {
        try {
            if (!message.isNull("meta")) {
                final JSONObject metaJson = message.getJSONObject("meta");
                final long messageId = metaJson.getLong("id");
                BCLog.d(LOG_TAG, "WebSocket - notification id: " + messageId);
                notificationStore.updateCounter(messageId);

                final String cardId = message.getString("card_id");
                final String headerMessage = message.getString("header_message");
                final String footerMessage = message.getString("footer_message");
                final String state = message.getString("state");

                if (messageId >= 0 && paymentCallback != null) {
                    paymentCallback.onMerchantTokenUpdate(new BCMerchantTokenMessage(messageId, cardId, headerMessage, footerMessage, BCMerchantTokenState.valueOf(state.toUpperCase())));
                }

                acknowledgeNotification(messageId);
            }
        } catch (BCTokenException | JSONException | IOException | IllegalArgumentException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle merchant token message");
        }
    }

    /**
     * Forwards a general notification built from title, body, type and callback_path; type is
     * upper-cased into a BCNotificationType constant, and an unknown type skips both callback and
     * acknowledgement through the IllegalArgumentException catch.
     */
    private void handleNotification(JSONObject message) {
        try {
            if (!message.isNull("meta")) {
                final JSONObject metaJson = message.getJSONObject("meta");
                final long messageId = metaJson.getLong("id");
                BCLog.d(LOG_TAG, "WebSocket - notification id: " + messageId);
                notificationStore.updateCounter(messageId);

                final String title = message.getString("title");
                final String body = message.getString("body");
                final String cardId = message.getString("card_id");
                final BCNotificationType type = BCNotificationType.valueOf(message.getString("type").toUpperCase());
                final String callbackPath = message.getString("callback_path");

                if (type != null && messageId >= 0 && paymentCallback != null) {
                    paymentCallback.onReceiveNotification(cardId, messageId, new BCNotification(body, title, type, callbackPath));
                }

                acknowledgeNotification(messageId);
            }
        } catch (BCTokenException | JSONException | IOException | IllegalArgumentException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle charge");
        }
    }

    /**
     * Answers a signature request without touching the counter or sending ack_notifications. Only
     * a barcode held as a tag in the session is signed, and its tag is removed before signing, so
     * a second request for the same barcode gets the not_found error reply.
     */
    private void handleSignatureRequest(JSONObject message) {
        try {
            if (!message.isNull("bc_tx_id")) {
                final String bcTxId = message.getString("bc_tx_id");
                final long bcTxTime = message.getLong("bc_tx_time");
                final String merchantName = message.getString("merchant_name");
                final int totalAmount = message.getInt("total_amount");
                final String currency = message.getString("currency");
                final String currencySymbol = message.getString("currency_symbol");
                final String barcode = message.getString("barcode");
                // token_gid must be present; without it JSONException ends the handler before any
                // reply is pushed.
                message.getString("token_gid");

                // Milliseconds since the epoch, taken once and sent in whichever reply follows.
                final long unixTimestamp = System.currentTimeMillis();
                if (notificationStore.hasTag(barcode)) {

                    notificationStore.removeTag(barcode);
                    // The signed text joins six fields with semicolons, e.g. bcTxId "tx1", time
                    // 1700, merchant "Shop", amount 250, "EUR" and "€" give
                    // "tx1;1700;Shop;250;EUR;€", signed as UTF-8 bytes.
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(bcTxId);
                    stringBuilder.append(";");
                    stringBuilder.append(bcTxTime);
                    stringBuilder.append(";");
                    stringBuilder.append(merchantName);
                    stringBuilder.append(";");
                    stringBuilder.append(totalAmount);
                    stringBuilder.append(";");
                    stringBuilder.append(currency);
                    stringBuilder.append(";");
                    stringBuilder.append(currencySymbol);

                    String data = stringBuilder.toString();
                    byte[] signature;
                    try {
                        signature = signWithPrivateKey(data.getBytes(StandardCharsets.UTF_8));
                    } catch (TokenSdkException e) {
                        pushSignedTxError(bcTxId, unixTimestamp);
                        throw e;
                    }
                    // NO_WRAP keeps the Base64 text on one line without a trailing newline.
                    String signatureBase64 = Base64.encodeToString(signature, Base64.NO_WRAP);

                    pushSignedTx(bcTxId, signatureBase64, unixTimestamp);
                } else {
                    pushSignedTxError(bcTxId, unixTimestamp);
                }
            }
        } catch (JSONException | IOException | TokenSdkException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle signature", e);
        }
    }

    /**
     * Reports a burned token; final defaults to true when absent, and only token is required
     * beyond meta.id.
     */
    private void handleTokenBurned(JSONObject message) {
        try {
            if (!message.isNull("meta")) {
                final JSONObject metaJson = message.getJSONObject("meta");
                final long messageId = metaJson.getLong("id");
                BCLog.d(LOG_TAG, "WebSocket - notification id: " + messageId);
                notificationStore.updateCounter(messageId);

                final String token = message.getString("token");
                final boolean isFinal = message.optBoolean("final", true);

                if (messageId >= 0 && paymentCallback != null) {
                    paymentCallback.onTokenBurned(token, isFinal);
                }

                acknowledgeNotification(messageId);
            }
        } catch (BCTokenException | JSONException | IOException | IllegalArgumentException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle token burned message");
        }
    }

    /**
     * Starts a connection unless the current socket reports connected. All network work runs in a
     * background task: read the JWT, build the URL, open the socket, then create, wire and join
     * the channel; failures there are only logged through handleError.
     */
    private void connectSocket() {

        boolean connected = ((socket != null) && socket.isConnected());

        if (connected)
            return;

        new BCBackgroundTask() {
            @Override
            @SuppressLint("StaticFieldLeak")
            protected Object handleBackground(Object[] objects) throws Exception {

                Boolean result = false;
                // get notificationStore secret
                String jwt = notificationStore.getSecret();
                JwtParser jwtParser = new JwtParser(jwt);

                // The staging override wins over the domain swap because of the else-if; both
                // rewrite only the base part of the environment's socket endpoint.
                String endpoint = environment.getSocketEndpoint(context);
                if (environment == BCTokenManager.Environment.STAGING &&
                        (stagingEndpoint != null && stagingEndpoint.length() > 0)) {
                    endpoint = endpoint.replace(context.getString(R.string.privatra_sdk_token_base_endpoint_staging), stagingEndpoint);
                } else if (domain != null && domain == BCDomain.BCN) {
                    endpoint = endpoint.replace(environment.getBaseEndpoint(context), domain.getBaseEndpoint(context, environment));
                }

                // append secret
                endpoint += "/websocket?jwt=" + jwt + "&locale=" + language.name();

                if (jwtParser.getPayload().getValue("topic").equals(null)) {
                    return false;
                } else {
                    String topicName = (String) jwtParser.getPayload().getValue("topic");

                    BCLog.d(LOG_TAG, "WebSocket - Topic: " + jwtParser.getPayload().getValue("topic"));

                    socket = new Lib__Socket(endpoint, clientCertificateSpec);
                    SocketCallbacks callbacks = new SocketCallbacks(WebSocketManagerImpl.this);
                    // Automatic reconnect by the socket itself is off; reconnection goes through
                    // reconnectSocket, which ReconnectTask calls.
                    socket.reconectOnFailure(false);
                    socket.onError(new ErrorCallback(WebSocketManagerImpl.this));
                    socket.onOpen(new WebSocketOpenCallback(callbacks));

                    // connect socket
                    socket.connect();

                    JSONObject payloadJson = new JSONObject();
                    // The join payload carries the stored counter as a string, e.g. 42 becomes
                    // {"last_notification_id":"42"}.
                    payloadJson.put("last_notification_id", "" + notificationStore.getCounter());


                    channel = socket.chan(topicName, payloadJson);
                    // Every event listener is attached before join(), so events sent right after
                    // the join are already routed; "signature" and "cached_events" take the
                    // manager directly, the others the shared SocketCallbacks.
                    channel.on("ping", new PingMessageCallback(callbacks));
                    channel.on("charge", new ChargeMessageListener(callbacks));
                    channel.on("order", new OrderMessageListener(callbacks));
                    channel.on("notification", new WebSocketNotificationListener(callbacks));
                    channel.on("message", new WebSocketMessageListener(callbacks));
                    channel.on("token_burned", new TokenBurnedListener(callbacks));
                    channel.on("merchant_token_update", new MerchantTokenUpdateListener(callbacks));
                    channel.on("merchant_token_confirmation_request", new MerchantTokenConfirmationListener(callbacks));
                    channel.on("signature", new SignatureCallback(WebSocketManagerImpl.this));
                    channel.on("cached_events", new CachedEventsCallback(WebSocketManagerImpl.this));

                    // join channel
                    channel.join()
                            .receive("ok", new JoinOkCallback(WebSocketManagerImpl.this))
                            .receive("error", new JoinErrorCallback(callbacks));
                    // true only means the join was requested; its outcome arrives later in
                    // JoinOkCallback or JoinErrorCallback.
                    result = true;

                }

                return result;
            }

            @Override
            protected void handleResult(Object o) {
                boolean connected = ((Boolean) o);
                BCLog.d(LOG_TAG, "WebSocket - connected: " + connected);
            }

            @Override
            protected void handleError(Exception e) {
                BCLog.e(LOG_TAG, e.getMessage());
            }

        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Confirms one handled message id to the server, e.g. id 42 pushes ack_notifications with
     * {"notification_ids":[42]}; nothing is sent while channel is null.
     */
    private void acknowledgeNotification(final long messageId) throws JSONException, IOException {

        long[] ids = new long[1];
        ids[0] = messageId;
        JSONArray jsonArr = new JSONArray(ids);

        JSONObject ackJson = new JSONObject();
        ackJson.put("notification_ids", jsonArr);

        if (channel != null) channel.push("ack_notifications",  ackJson);
    }


    /**
     * Replaces the spec used for later sockets and signatures; a socket already open keeps the
     * object it was built with.
     */
    @Override
    public void setClientCertificateSpec(String spec, String password) {
        clientCertificateSpec = new BCRestRequestCertificateSpec(spec, password);
    }


    /**
     * SHA256withECDSA or SHA256withRSA, as the key is, with the AndroidKeyStore key under the spec's
     * alias. Every failure, including an entry that is not a private key, is wrapped in TokenSdkException.
     */
    protected byte[] signWithPrivateKey(final byte[] data) throws TokenSdkException {
        try {
            final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, here with a null parameter, before
            // getEntry can read its entries.
            ks.load(null);

            final KeyStore.Entry entry = ks.getEntry(clientCertificateSpec.getClientCertificatePrivateKeyAlias(), null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                throw new TokenSdkException("Token SDK: Not an instance of a PrivateKeyEntry.");
            }
            final java.security.PrivateKey key = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            final Signature s = Signature.getInstance(key.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA");
            s.initSign(key);
            s.update(data);
            return s.sign();
        } catch (final Exception e) {
            throw new TokenSdkException("Token SDK: Failed to sign data with private key.", e);
        }
    }

    @Override
    public void connect() {
        // A caller-initiated connect starts the shared retry count from zero before connecting.
        reconnectCount = 0;
        connectSocket();
    }

    @Override
    public void disconnect(boolean connect) {

        boolean connected = ((socket != null) && socket.isConnected());

        if (!connected)
            return;

        BCLog.d(LOG_TAG, "WebSocket - try to disconnect.");
        disconnectTimer = new Timer();
        // If no teardown has happened after 10000 ms (10 s), DisconnectTask runs disconnectSocket
        // with the same connect flag on the timer thread.
        disconnectTimer.schedule(new DisconnectTask(connect), 10000);

        new BCBackgroundTask() {
            @Override
            protected Object handleBackground(Object[] objects) throws Exception {
                Boolean result = true;
                if (channel != null) {
                    // leave channel
                    channel.leave()
                            .receive("ok", new LeaveChannelCallback(new LeaveCallbacks(WebSocketManagerImpl.this, connect)))
                            .receive("error", new LeaveErrorCallback(WebSocketManagerImpl.this, connect));
                } else {
                    // Without a channel there is no leave reply to wait for, so the socket is torn
                    // down right away.
                    disconnectSocket(connect);
                }

                return result;
            }

            @Override
            protected void handleError(Exception e) {
                BCLog.e(LOG_TAG, e.getMessage());
                // A failure while leaving still forces the teardown, so the socket is not left
                // open.
                disconnectSocket(connect);
            }

            @Override
            protected void handleResult(Object o) {
                boolean disconnected = ((Boolean) o);
            }


        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    // Accessors used by the socket and channel callbacks

    static BCTokenWebSocketPaymentCallback getPaymentCallback(WebSocketManagerImpl manager) {
        return manager.paymentCallback;
    }

    /**
     * Calls connectSocket without resetting reconnectCount, unlike connect(); it does nothing when
     * the socket is already connected.
     */
    static void reconnectSocket(WebSocketManagerImpl manager) {
        manager.connectSocket();
    }

    /**
     * Lets callbacks acknowledge without declaring the checked JSONException (IOException is declared); the
     * original exception is rethrown unchanged.
     */
    static void acknowledgeNotificationFor(WebSocketManagerImpl manager, long messageId) throws IOException {
        try {
            manager.acknowledgeNotification(messageId);
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only gives the statement the form Java
            // requires for a method that must end abruptly here.
            throw sneakyThrow(thrown);
        }
    }

    static void dispatchOrderNotification(WebSocketManagerImpl manager, JSONObject message) {
        manager.handleOrderNotification(message);
    }

    static void disconnectSocketFor(WebSocketManagerImpl manager, boolean connect) {
        manager.disconnectSocket(connect);
    }

    static void dispatchChargeNotification(WebSocketManagerImpl manager, JSONObject message) {
        manager.handleChargeNotification(message);
    }

    /**
     * "message" events are routed to the loyalty handler.
     */
    static void dispatchMessageNotification(WebSocketManagerImpl manager, JSONObject message) {
        manager.handleLoyaltyNotification(message);
    }

    static void dispatchMerchantTokenUpdate(WebSocketManagerImpl manager, JSONObject message) {
        manager.handleMerchantTokenMessage(message);
    }

    static void dispatchNotification(WebSocketManagerImpl manager, JSONObject message) {
        manager.handleNotification(message);
    }

    static void dispatchSignatureRequest(WebSocketManagerImpl manager, JSONObject message) {
        manager.handleSignatureRequest(message);
    }

    static void dispatchTokenBurned(WebSocketManagerImpl manager, JSONObject message) {
        manager.handleTokenBurned(message);
    }

    static Lib__Channel getChannel(WebSocketManagerImpl manager) {
        return manager.channel;
    }

    static Lib__Socket getSocket(WebSocketManagerImpl manager) {
        return manager.socket;
    }

    static TokenSession getTokenManager(WebSocketManagerImpl manager) {
        return manager.notificationStore;
    }

    static int getReconnectCount() {
        return reconnectCount;
    }

    static void setReconnectCount(int count) {
        reconnectCount = count;
    }

    @Override
    public boolean isConnected() {
        return (socket != null && socket.isConnected());
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so no ClassCastException occurs and
        // the original checked exception propagates from a method that does not declare it.
        throw (T) thrown;
    }

    /**
     * What the channel callbacks reach the manager through.
     */
    static final class SocketCallbacks {
        /**
         * manager and webSocketManager hold the same instance; getWebSocketManager returns
         * manager.
         */
        final WebSocketManagerImpl manager;
        final WebSocketManagerImpl webSocketManager;

        SocketCallbacks(WebSocketManagerImpl manager) {
            this.manager = manager;
            this.webSocketManager = manager;
        }

        WebSocketManagerImpl getWebSocketManager() {
            return manager;
        }
    }

    /**
     * What the leave reply needs: the manager, and whether to connect again after the teardown.
     */
    static final class LeaveCallbacks {
        final WebSocketManagerImpl outer;
        /**
         * Holds the connect flag passed to disconnect(): true means connect again after the
         * teardown.
         */
        final boolean disconnectSocket;

        LeaveCallbacks(WebSocketManagerImpl outer, boolean disconnectSocket) {
            this.outer = outer;
            this.disconnectSocket = disconnectSocket;
        }
    }

    /**
     * Runs on a Timer thread and reconnects through reconnectSocket, leaving reconnectCount
     * unchanged.
     */
    class ReconnectTask extends TimerTask {

        @Override
        public void run() {
            BCLog.d(LOG_TAG, "WebSocket - Try reconnect.");
            reconnectSocket(WebSocketManagerImpl.this);
        }
    }

    /**
     * The fallback teardown scheduled by disconnect(); it runs disconnectSocket with the stored
     * flag, which also cancels and clears disconnectTimer.
     */
    class DisconnectTask extends TimerTask {

        boolean reconnect = false;

        protected DisconnectTask(boolean connect) {
            reconnect = connect;
        }

        @Override
        public void run() {
            disconnectSocket(reconnect);
        }
    }
}
