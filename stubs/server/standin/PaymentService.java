// Stand-in for the payment service (its REST API under /v1, its Phoenix channel under /socket, the legal document and
// the pages its URLs name), which can't be had here. Every answer comes from what the requests carry and the state
// they built: POST clients signs the CSR with the stand-in CA, the JWTs (HMAC, topic "wallet:<id>") and HTTP
// signatures (hs2019 with the CSR's key) name the wallet, the wallet secret guards sessions and PIN changes.
// Cards, orders, merchant tokens, notifications, loyalty messages and barcode scans come from the merchant-side methods
// below (for tests and the example), which push events over the channel (PaymentChannel); the client's pushes and the
// languages it asks for are recorded.
// A merchant's token that no order holds (a vending machine's, see VendingService) is paid by the barcode sent with it.
package standin;

import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentService implements StandInServer.Service {

    static final int BARCODE_VALIDITY_SECONDS = 300;
    private static final Pattern SIGNATURE_FIELD = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)");

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    private final byte[] jwtKey = new byte[32];
    private final Map<String, Wallet> wallets = new LinkedHashMap<>();
    private final Map<String, Card> cards = new LinkedHashMap<>();
    private final Map<String, Barcode> barcodes = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, MerchantToken> merchantTokens = new HashMap<>();
    private final Map<String, Scan> scans = new HashMap<>();
    private final Map<String, String> notificationAcks = new HashMap<>();
    private final Map<String, Wallet> onboardings = new HashMap<>();
    private final Map<String, String> merchantQrCodes = new HashMap<>();
    private long nextId = 1;
    private boolean signatureMode;
    private List<String> verifiedHosts;
    private int legalVersion = 1;
    private boolean extendedCustomTexts;

    public PaymentService(StandInServer server) {
        this.server = server;
        random.nextBytes(jwtKey);
    }

    // ---------------------------------------------------------------- merchant side (tests, the example)

    /** The registered wallets' ids, oldest first. */
    public synchronized List<String> wallets() {
        return new ArrayList<>(wallets.keySet());
    }

    /** Issues an ACTIVE card to the wallet; returns its id (the id in GET wallet and in the channel's events). */
    public synchronized String addCard(String walletId, String displayName) {
        Wallet w = wallet(walletId);
        Card c = new Card(w, "card-" + nextId++, displayName);
        c.contractId = "contract-" + c.id;
        for (int i = 0; i < 3; i++) c.offline.add(barcode(c, null, 7 * 24 * 3600).code);
        cards.put(c.id, c);
        w.cards.add(c);
        return c.id;
    }

    /** ACTIVE, PREVIEW, SUSPENDED, ONBOARDING, ... as the card's state in GET wallet. */
    public synchronized void setCardState(String cardId, String state) {
        card(cardId).state = state;
    }

    /** Whether the card may pay at vending machines (its feature "bluebuy" in GET wallet). */
    public synchronized void setBluebuy(String cardId, boolean bluebuy) {
        card(cardId).bluebuy = bluebuy;
    }

    /** The online barcodes that POST sessions handed out for the card, oldest first. */
    public synchronized List<String> barcodes(String cardId) {
        List<String> codes = new ArrayList<>();
        for (Barcode b : barcodes.values()) if (b.card == card(cardId) && !b.offline) codes.add(b.code);
        codes.sort((a, b) -> Long.compare(barcodes.get(a).issued, barcodes.get(b).issued));
        return codes;
    }

    /** Merchant M asks card X to pay: pushes "order"; returns the order code. Approval pushes "charge". */
    public synchronized String requestPayment(String cardId, int amountMinor, String currency, String merchant) throws JSONException {
        Card c = card(cardId);
        Order o = new Order(c, "order-" + nextId++, amountMinor, currency, merchant);
        orders.put(o.code, o);
        push(c.wallet, "order", new JSONObject().put("accept_tips", false).put("amount", amountMinor).put("currency", currency)
                .put("currency_symbol", symbol(currency)).put("merchant_name", merchant).put("order_id", o.orderId)
                .put("code", o.code).put("card_id", c.id).put("transaction_type", "payment").put("tip_hints", new JSONArray()));
        return o.code;
    }

    /** OPEN, APPROVED, PAID or CANCELLED */
    public synchronized String orderState(String code) {
        return orders.get(code).state;
    }

    /** Pushes "charge" with status success or failure. */
    public synchronized void charge(String cardId, int amountMinor, String currency, String merchant, boolean success) throws JSONException {
        Card c = card(cardId);
        push(c.wallet, "charge", new JSONObject().put("status", success ? "success" : "failure").put("amount", amountMinor)
                .put("currency", currency).put("currency_symbol", symbol(currency)).put("merchant_name", merchant).put("card_id", c.id));
        if (success) c.wallet.lastPayment = merchant + " " + amountMinor + " " + currency;
    }

    /** A cashier scans a barcode: pushes "signature" to its wallet; a valid signed_tx burns it and charges. Returns bc_tx_id. */
    public synchronized String scanBarcode(String barcode, int amountMinor, String currency, String merchant) throws JSONException {
        Barcode b = barcodes.get(barcode);
        if (b == null) throw new IllegalArgumentException("no such barcode " + barcode);
        Scan s = new Scan(b, "tx-" + nextId++, System.currentTimeMillis(), amountMinor, currency, merchant);
        scans.put(s.id, s);
        push(b.card.wallet, "signature", new JSONObject().put("bc_tx_id", s.id).put("bc_tx_time", s.time).put("merchant_name", merchant)
                .put("total_amount", amountMinor).put("currency", currency).put("currency_symbol", symbol(currency))
                .put("barcode", barcode).put("token_gid", b.card.contractId));
        return s.id;
    }

    /** OPEN, PAID or REFUSED */
    public synchronized String scanState(String bcTxId) {
        return scans.get(bcTxId).state;
    }

    /** Pushes "token_burned" for a barcode that the service handed out. */
    public synchronized void burnToken(String barcode, boolean isFinal) throws JSONException {
        Barcode b = barcodes.get(barcode);
        b.used = true;
        push(b.card.wallet, "token_burned", new JSONObject().put("token", barcode).put("final", isFinal));
    }

    /** Merchant M asks card X to confirm a merchant token: pushes merchant_token_confirmation_request; returns the token. */
    public synchronized String requestMerchantToken(String cardId, int amountMinor, String currency, String merchant, String headerMessage) throws JSONException {
        Card c = card(cardId);
        MerchantToken t = new MerchantToken(c, "mt-" + nextId++, merchant, headerMessage);
        merchantTokens.put(t.token, t);
        push(c.wallet, "merchant_token_confirmation_request", new JSONObject().put("card_id", c.id).put("header_message", headerMessage)
                .put("merchant_name", merchant).put("currency_code", currency).put("currency_symbol", symbol(currency))
                .put("trx_amount", amountMinor).put("merchant_token", t.token));
        return t.token;
    }

    /** REQUESTED, USER_CONFIRMED, USER_DECLINED or REVOKED */
    public synchronized String merchantTokenState(String token) {
        return merchantTokens.get(token).state;
    }

    /** The merchant revokes the token: pushes merchant_token_update with state revoked. */
    public synchronized void revokeMerchantToken(String token) throws JSONException {
        updateMerchantToken(merchantTokens.get(token), "REVOKED");
    }

    /** Pushes "notification" of the given type; returns its callback path, whose REST ack notificationAck reads. */
    public synchronized String notify(String cardId, String title, String body, String type) throws JSONException {
        Card c = card(cardId);
        String path = "notifications/" + nextId++ + "/ack";
        notificationAcks.put(path, null);
        push(c.wallet, "notification", new JSONObject().put("title", title).put("body", body).put("card_id", c.id)
                .put("type", type).put("callback_path", path));
        return path;
    }

    /** The "ack" the client posted to the callback path, or null */
    public synchronized String notificationAck(String callbackPath) {
        return notificationAcks.get(callbackPath);
    }

    /** Pushes "message", a loyalty message with its page, which expires after that many fetches (0: never). */
    public synchronized void loyaltyMessage(String walletId, String message, int expiresAfter) throws JSONException {
        push(wallet(walletId), "message", new JSONObject().put("message", message).put("url", base() + "/vas/" + walletId + "/loyalty")
                .put("target", "webview").put("bg_color", "#FFF8E1").put("color", "#212121").put("expires_after", expiresAfter));
    }

    /** The languages the wallet's client last asked for: X-Language of its REST calls, locale= of its channel. */
    public synchronized List<String> languages(String walletId) {
        return List.of(String.valueOf(wallet(walletId).language), String.valueOf(wallet(walletId).locale));
    }

    /** The QR code text a merchant shows; POST qr_code with it answers with the merchant's payment page. */
    public synchronized String merchantQrCode(String merchant) {
        String code = "standin-qr:" + UUID.randomUUID();
        merchantQrCodes.put(code, merchant);
        return code;
    }

    /** The payloads the wallet's client pushed under this event (phx_join, ack_notifications, signed_tx, pong, ...),
     *  waiting up to waitMillis for the first one. */
    public synchronized List<JSONObject> received(String walletId, String event, long waitMillis) throws InterruptedException {
        Wallet w = wallet(walletId);
        long end = System.currentTimeMillis() + waitMillis;
        while (!w.received.containsKey(event) && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        return new ArrayList<>(w.received.getOrDefault(event, List.of()));
    }

    /** With true, GET mode_select switches clients registered afterwards to HTTP-signature auth. */
    public synchronized void setSignatureMode(boolean on) {
        signatureMode = on;
    }

    /** Only these X-Sdk-Host values may register from now on (the others get sdk_host_not_verified). */
    public synchronized void verifySdkHosts(String... hosts) {
        verifiedHosts = List.of(hosts);
    }

    /** With true, GET wallet lets the SDK take texts from the app's extended custom text provider. */
    public synchronized void enableExtendedCustomTexts(boolean on) {
        extendedCustomTexts = on;
    }

    /** A new version of the legal document (GET /v1/legal). */
    public synchronized void publishLegal() {
        legalVersion++;
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public synchronized MockResponse serve(RecordedRequest r) throws Exception {
        HttpUrl url = r.getRequestUrl();
        String path = url.encodedPath();
        if (path.equals("/socket/websocket")) {
            Wallet w = bearer(url.queryParameter("jwt"));
            if (w == null) return error(403, "invalid_token");
            w.locale = url.queryParameter("locale");
            return new MockResponse().withWebSocketUpgrade(new PaymentChannel(this, w.id, "wallet:" + w.id));
        }
        if (path.equals("/v1/legal")) return json(legal());
        if (path.startsWith("/onboarding/") || path.startsWith("/portal/") || path.startsWith("/vas/") || path.startsWith("/legal/")
                || path.startsWith("/merchants/") || path.startsWith("/banks/")) return page(url);
        if (!path.startsWith("/v1/")) return null;
        String body = r.getBody().readUtf8();
        JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        String[] p = path.substring(4).split("/");
        String route = r.getMethod() + " " + p[0] + (p.length > 1 && !p[0].equals("cards") && !p[0].equals("certificates")
                && !p[0].equals("portal") && !p[0].equals("appswitch") && !p[0].equals("notifications") ? "/" + p[1] : "");
        try {
            if (route.equals("POST clients")) return json(createClient(r, in));
            Wallet w = caller(r, body);
            w.language = r.getHeader("X-Language");
            checkClientCertificate(r, w);
            switch (route) {
                case "GET certificates":
                    if (!p[1].equals(w.certUuid)) throw new Refusal(404, "unknown_certificate");
                    return json(new JSONObject().put("cert", pem(w.certificate)));
                case "GET mode_select":
                    return json(new JSONObject().put("mode", signatureMode ? "signature" : "bearer"));
                case "POST key_rotation":
                    return json(rotateKey(w, in));
                case "POST wallet":
                    w.secret = in.getString("secret");
                    return json(new JSONObject().put("reference", w.reference).put("id", w.id));
                case "PUT wallet":
                    checkSecret(w, in.getString("prev_secret"));
                    w.secret = in.getString("new_secret");
                    return json(new JSONObject());
                case "GET wallet":
                    return json(walletJson(w));
                case "DELETE wallet":
                    wallets.remove(w.id);
                    for (Card c : w.cards) c.state = "DELETED";
                    return json(new JSONObject());
                case "GET cards":
                    return json(cardJson(ownCard(w, p[1])));
                case "DELETE cards":
                    Card deleted = ownCard(w, p[1]);
                    deleted.state = "DELETED";
                    w.cards.remove(deleted);
                    return json(new JSONObject());
                case "POST sessions":
                    return json(session(w, in));
                case "POST orders/approve":
                case "POST orders/pay":
                    return json(answerOrder(w, in, route.endsWith("pay")));
                case "POST merchant_tokens/confirm":
                    MerchantToken t = merchantTokens.get(in.getString("merchant_token"));
                    if (t == null || t.card.wallet != w) throw new Refusal(404, "unknown_merchant_token");
                    if (!t.state.equals("REQUESTED")) throw new Refusal(409, "merchant_token_answered");
                    updateMerchantToken(t, in.getString("state").equals("confirmed") ? "USER_CONFIRMED" : "USER_DECLINED");
                    return json(new JSONObject());
                case "POST notifications":
                    String callbackPath = path.substring(4);
                    if (!notificationAcks.containsKey(callbackPath)) throw new Refusal(404, "unknown_notification");
                    notificationAcks.put(callbackPath, in.getString("ack"));
                    return json(new JSONObject());
                case "GET wallet/menus":
                case "GET wallet/menu":
                    return json(menus(w, url.queryParameter("card_id")));
                case "GET vas_webview/discover":
                case "GET vas_webview/timeline":
                    return json(new JSONObject().put("webview_url", base() + "/vas/" + w.id + "/" + p[1]));
                case "GET vas_webview/payment_success":
                    if (w.lastPayment == null) throw new Refusal(404, "no_payment");
                    return json(new JSONObject().put("webview_url", base() + "/vas/" + w.id + "/payment_success?payment="
                            + url(w.lastPayment)));
                case "GET onboarding":
                    return json(new JSONObject().put("url", onboardingUrl(w, url.queryParameter("callback_url"))).put("target", "webview"));
                case "GET portal":
                    Card portalCard = ownCard(w, url.queryParameter("card_id"));
                    return json(new JSONObject().put("url", base() + "/portal/" + portalCard.id + "/" + p[1] + "?callback_url="
                            + url(String.valueOf(url.queryParameter("callback_url")))).put("target", "webview"));
                case "GET tutorial":
                    return json(tutorial(w));
                case "GET appswitch":
                    Order switched = null;
                    for (Order o : orders.values()) if (o.code.equalsIgnoreCase(p[2])) switched = o;
                    if (switched == null) throw new Refusal(404, "unknown_invoice");
                    return json(new JSONObject().put("background_color", colour(switched.merchant))
                            .put("logo_url", base() + "/merchants/" + url(switched.merchant) + "/logo").put("display_name", switched.merchant));
                case "POST wallet/loyalty_claim":
                    return json(new JSONObject().put("loyalty_claim_token", "loyalty-" + w.id + "-" + nextId++));
                case "POST card-requests":
                    String token = "card-request-" + nextId++;
                    onboardings.put(token, w);
                    return json(new JSONObject().put("card_request_token", token));
                case "POST qr_code":
                    return json(qrCode(w, in, r.getHeader("x-mini-app-id")));
                default:
                    return null;
            }
        } catch (Refusal e) {
            return error(e.status, e.code);
        }
    }

    private JSONObject createClient(RecordedRequest r, JSONObject in) throws Exception {
        String host = r.getHeader("X-Sdk-Host");
        if (verifiedHosts != null && !verifiedHosts.contains(host)) throw new Refusal(422, "sdk_host_not_verified");
        Wallet w = new Wallet(UUID.randomUUID().toString());
        w.sdkHost = host;
        w.reference = "wallet-ref-" + nextId++;
        certify(w, in.getString("csr"));
        wallets.put(w.id, w);
        return new JSONObject().put("jwt", jwt(w)).put("cert_uuid", w.certUuid).put("sdk_host_verification", "verified")
                .put("cert", pem(w.certificate));
    }

    private JSONObject rotateKey(Wallet w, JSONObject in) throws Exception {
        certify(w, in.getString("csr"));
        return new JSONObject().put("cert_uuid", w.certUuid).put("cert", pem(w.certificate)).put("jwt", jwt(w));
    }

    /** Checks the CSR's own signature and signs its subject and key into a client certificate of the stand-in CA. */
    private void certify(Wallet w, String csrPem) throws Exception {
        Object parsed = new PEMParser(new StringReader(csrPem)).readObject();
        if (parsed == null) throw new Refusal(422, "invalid_csr");
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest((org.bouncycastle.pkcs.PKCS10CertificationRequest) parsed);
        PublicKey key = csr.getPublicKey();
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(key))) throw new Refusal(422, "invalid_csr");
        X509Certificate ca = server.ca.certificate();
        Date now = new Date();
        w.certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), new BigInteger(64, random),
                new Date(now.getTime() - 60_000), new Date(now.getTime() + 365L * 24 * 3600 * 1000), csr.getSubject(), key)
                .build(new JcaContentSignerBuilder(server.ca.keyPair().getPrivate().getAlgorithm().equals("RSA")
                        ? "SHA256withRSA" : "SHA256withECDSA").build(server.ca.keyPair().getPrivate())));
        w.issued.add(w.certificate);
        w.key = key;
        w.certUuid = UUID.randomUUID().toString();
    }

    private JSONObject session(Wallet w, JSONObject in) throws Exception {
        checkSecret(w, in.getString("secret"));
        Card c = null;
        for (Card each : cards.values()) {
            if (each.wallet == w && (each.contractId.equals(in.getString("card_id")) || each.id.equals(in.getString("card_id")))) c = each;
        }
        if (c == null) throw new Refusal(422, "invalid_card_id");
        if (c.state.equals("DELETED")) throw new Refusal(422, "card_deleted");
        if (!c.state.equals("ACTIVE") && !c.state.equals("PREVIEW")) throw new Refusal(422, "invalid_contract_state");
        JSONArray used = in.optJSONArray("used_tokens");
        for (int i = 0; used != null && i < used.length(); i++) {
            JSONObject u = used.optJSONObject(i);
            Barcode b = u == null ? null : barcodes.get(u.optString("token"));
            if (b != null && b.card == c) b.used = true;
        }
        String current = in.getString("current");
        Barcode existing = barcodes.get(current);
        if (existing != null && existing.card != c) throw new Refusal(409, "invalid_transaction");
        Barcode b = barcode(c, current.equals("new") ? null : current, BARCODE_VALIDITY_SECONDS);
        c.counter++;
        return new JSONObject().put("jwt", jwt(w)).put("counter", c.counter).put("validity", BARCODE_VALIDITY_SECONDS)
                .put("short_code", b.shortCode).put("transaction_id", b.code).put("type", 0);
    }

    private JSONObject answerOrder(Wallet w, JSONObject in, boolean pay) throws Exception {
        Order o = orders.get(in.getString("code"));
        if (o == null && pay) {
            // a merchant's token that no order here holds (a vending machine's): paid by the card whose live barcode
            // comes as token, with a fresh barcode of that card for the merchant to take
            Barcode paying = barcodes.get(in.optString("token"));
            if (paying == null || paying.card.wallet != w || paying.used) throw new Refusal(404, "unknown_order");
            return new JSONObject().put("code", in.getString("code")).put("barcode", barcode(paying.card, null, BARCODE_VALIDITY_SECONDS).code);
        }
        if (o == null || o.card.wallet != w) throw new Refusal(404, "unknown_order");
        if (!o.state.equals("OPEN")) throw new Refusal(409, "order_answered");
        JSONObject answer = new JSONObject().put("code", o.code);
        if (!in.getString("state").equals("APPROVED")) {
            o.state = "CANCELLED";
            return answer;
        }
        int total = o.amount + Integer.parseInt(in.optString("tip_amount", "0"));
        if (pay) {
            Barcode token = barcodes.get(in.optString("token"));
            if (token != null && token.card != o.card) throw new Refusal(409, "invalid_transaction");
            Barcode b = barcode(o.card, null, BARCODE_VALIDITY_SECONDS);
            answer.put("barcode", b.code);
            o.state = "PAID";
        } else {
            o.state = "APPROVED";
        }
        charge(o.card.id, total, o.currency, o.merchant, true);
        return answer;
    }

    private void updateMerchantToken(MerchantToken t, String state) throws JSONException {
        t.state = state;
        push(t.card.wallet, "merchant_token_update", new JSONObject().put("card_id", t.card.id).put("header_message", t.header)
                .put("footer_message", t.merchant + ": " + state.toLowerCase().replace('_', ' ')).put("state", state.toLowerCase()));
    }

    private JSONObject qrCode(Wallet w, JSONObject in, String miniAppId) throws JSONException {
        String merchant = merchantQrCodes.get(in.getString("qr_code"));
        if (merchant == null) {
            return new JSONObject().put("action", "error").put("title", "Unknown QR code")
                    .put("message", "No merchant shows this code.").put("active_card_required", false);
        }
        String page = base() + "/merchants/" + url(merchant) + "/pay?wallet=" + w.id + "&token=" + url(in.optString("token"));
        // a mini app's payment (the request names it) stays in the app's web view; a scanned code opens the browser
        return new JSONObject().put("action", miniAppId != null ? "webview_internal" : "webview").put("webview_url", page)
                .put("mini_app_id", miniAppId != null ? miniAppId : merchant).put("active_card_required", true)
                .put("title", merchant).put("message", "Pay at " + merchant);
    }

    // ---------------------------------------------------------------- the channel (called by PaymentChannel)

    /** A phx_join on the wallet's topic; replays the unacknowledged events after last_notification_id. */
    synchronized JSONArray join(PaymentChannel channel, JSONObject payload) {
        Wallet w = wallets.get(channel.walletId);
        if (w == null) return null;
        w.channels.add(channel);
        record(w, "phx_join", payload);
        long last = payload.optLong("last_notification_id", 0);
        JSONArray missed = new JSONArray();
        for (Event e : w.events) if (e.id > last && !e.acked) missed.put(new JSONArray().put(e.name).put(e.payload));
        return missed;
    }

    synchronized void leave(PaymentChannel channel) {
        Wallet w = wallets.get(channel.walletId);
        if (w != null) w.channels.remove(channel);
    }

    /** A push of the client on its topic: recorded; acks, signed_tx are acted on. */
    synchronized void received(PaymentChannel channel, String event, JSONObject payload) throws Exception {
        Wallet w = wallets.get(channel.walletId);
        if (w == null) return;
        record(w, event, payload);
        if (event.equals("ack_notifications")) {
            JSONArray ids = payload.getJSONArray("notification_ids");
            for (int i = 0; i < ids.length(); i++) for (Event e : w.events) if (e.id == ids.getLong(i)) e.acked = true;
        } else if (event.equals("signed_tx")) {
            Scan s = scans.get(payload.getString("bc_tx_id"));
            if (s == null || s.barcode.card.wallet != w || !s.state.equals("OPEN")) return;
            String data = s.id + ";" + s.time + ";" + s.merchant + ";" + s.amount + ";" + s.currency + ";" + symbol(s.currency);
            boolean valid = payload.getString("result").equals("ok") && verify(w.key, w.key.getAlgorithm().equals("EC")
                    ? "SHA256withECDSA" : "SHA256withRSA", data, payload.getString("signature"));
            s.state = valid ? "PAID" : "REFUSED";
            if (valid) burnToken(s.barcode.code, true);
            charge(s.barcode.card.id, s.amount, s.currency, s.merchant, valid);
        }
    }

    private void record(Wallet w, String event, JSONObject payload) {
        w.received.computeIfAbsent(event, k -> new ArrayList<>()).add(payload);
        notifyAll();
    }

    /** Sends the event to the wallet's joined channels; events with meta ids are kept for replay until acked. */
    private void push(Wallet w, String event, JSONObject payload) throws JSONException {
        if (!event.equals("signature") && !event.equals("ping")) {
            long id = nextId++;
            payload.put("meta", new JSONObject().put("id", id));
            w.events.add(new Event(id, event, payload));
        }
        for (PaymentChannel c : w.channels) c.push(event, payload);
    }

    // ---------------------------------------------------------------- authentication

    private Wallet caller(RecordedRequest r, String body) throws Exception {
        String auth = String.valueOf(r.getHeader("Authorization"));
        Wallet w = auth.startsWith("Bearer ") ? bearer(auth.substring(7))
                : auth.startsWith("Signature ") ? signed(r, auth, body) : null;
        if (w == null) throw new Refusal(401, "unauthorized");
        return w;
    }

    /** The wallet a JWT of this service names, or null. */
    private Wallet bearer(String jwt) throws Exception {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        try {
            if (parts.length != 3 || !MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) return null;
            return wallets.get(new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getString("sub"));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    /** hs2019 over "(request-target) (created) host digest", checked with the key of the CSR named by keyId. */
    private Wallet signed(RecordedRequest r, String auth, String body) throws Exception {
        Map<String, String> f = new HashMap<>();
        Matcher m = SIGNATURE_FIELD.matcher(auth.substring(10));
        while (m.find()) f.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        Wallet w = null;
        for (Wallet each : wallets.values()) if (each.certUuid.equals(f.get("keyId"))) w = each;
        if (w == null || f.get("headers") == null) return null;
        String digest = "sha-256=" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)));
        StringBuilder signed = new StringBuilder();
        for (String h : f.get("headers").split(" ")) {
            String value = h.equals("(request-target)") ? r.getMethod().toLowerCase() + " " + r.getPath().replaceAll("\\?$", "")
                    : h.equals("(created)") ? f.get("created") : h.equals("digest") ? digest : r.getHeader(h);
            if (h.equals("digest") && !digest.equals(r.getHeader("Digest"))) throw new Refusal(401, "invalid_digest");
            signed.append(signed.length() > 0 ? "\n" : "").append(h).append(": ").append(value);
        }
        boolean ec = w.key.getAlgorithm().equals("EC");
        if (!verify(w.key, ec ? "SHA512withECDSA" : "RSASSA-PSS", signed.toString(), f.get("signature"))) throw new Refusal(401, "invalid_signature");
        return w;
    }

    private static boolean verify(PublicKey key, String algorithm, String data, String signatureBase64) {
        try {
            Signature s = Signature.getInstance(algorithm);
            if (algorithm.equals("RSASSA-PSS")) s.setParameter(new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, 64, 1));
            s.initVerify(key);
            s.update(data.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            return false;
        }
    }

    /** A client certificate, where the TLS handshake carried one, must be one this service issued to the caller. */
    private static void checkClientCertificate(RecordedRequest r, Wallet w) throws Refusal {
        List<Certificate> presented = r.getHandshake() == null ? List.of() : r.getHandshake().peerCertificates();
        if (!presented.isEmpty() && !w.issued.contains(presented.get(0))) throw new Refusal(403, "unknown_client_certificate");
    }

    private static void checkSecret(Wallet w, String secret) throws Refusal {
        if (w.secret == null || !MessageDigest.isEqual(w.secret.getBytes(StandardCharsets.UTF_8), secret.getBytes(StandardCharsets.UTF_8))) {
            throw new Refusal(403, "invalid_secret");
        }
    }

    private String jwt(Wallet w) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String claims = b64.encodeToString(new JSONObject().put("sub", w.id).put("topic", "wallet:" + w.id)
                .put("iat", System.currentTimeMillis() / 1000).put("jti", nextId++).toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + claims + "." + b64.encodeToString(hmac(head + "." + claims));
    }

    private byte[] hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- answers built from the state

    private JSONObject walletJson(Wallet w) throws JSONException {
        JSONArray list = new JSONArray();
        for (Card c : w.cards) list.put(cardJson(c));
        JSONObject card = new JSONObject().put("show_settings_icon", true).put("is_border_shadow_enabled", true)
                .put("show_default_card", w.cards.isEmpty())
                .put("header", new JSONObject().put("is_enabled", true).put("show_camera", true).put("show_logo", true));
        JSONObject ui = new JSONObject().put("vas", new JSONObject().put("is_enabled", true))
                .put("external_callbacks", new JSONObject().put("notify_on_payment_result", true).put("notify_on_card_settings_loading", true))
                .put("card", card).put("app_type", "USER_SCAN");
        return new JSONObject().put("cards", list).put("new_card_url", onboardingUrl(w, null))
                .put("webview_url", base() + "/portal/" + w.id + "/home").put("new_webview_url", base() + "/vas/" + w.id + "/sheet")
                .put("show_default_card", w.cards.isEmpty()).put("show_card_settings_icon", true).put("ui_sdk_config", ui)
                .put("enable_extended_custom_text_provider", extendedCustomTexts);
    }

    private JSONObject cardJson(Card c) throws JSONException {
        JSONArray offline = new JSONArray();
        for (String code : c.offline) {
            Barcode b = barcodes.get(code);
            if (!b.used) offline.put(new JSONObject().put("barcode", code).put("valid_until", utc(b.validUntil)));
        }
        JSONArray usedTokens = new JSONArray();
        for (String code : c.offline) if (barcodes.get(code).used) usedTokens.put(new JSONObject().put("token", code));
        return new JSONObject().put("id", c.id).put("reference", c.reference).put("state", c.state)
                .put("webview_url", onboardingUrl(c.wallet, null)).put("display_name", c.displayName).put("timestamp", c.created)
                .put("bank", new JSONObject().put("country", "AT").put("name", "Stand-in Bank").put("logo_url", base() + "/banks/standin/logo")
                        .put("background_color", "#1565C0").put("logo_header_url", base() + "/banks/standin/header"))
                .put("features", new JSONObject().put("bluebuy", c.bluebuy)).put("offline_barcodes", offline).put("used_tokens", usedTokens)
                .put("portal_url", base() + "/portal/" + c.id + "/home").put("card_switch_parameter", c.reference)
                .put("contract_id", c.contractId)
                .put("limit", new JSONObject().put("value", new JSONObject().put("p1w", 100000).put("p1d", 40000).put("p4d", 60000).put("p10d", 80000))
                        .put("velocity", new JSONObject().put("p1h", 10).put("p1d", 50)).put("per_tx", 15000))
                .put("barcode_color", "#000000").put("show_privatra_logo", true);
    }

    private JSONObject menus(Wallet w, String cardId) throws JSONException {
        JSONObject wallet = section("Wallet", w.id, null, item("home", "Portal", base() + "/portal/" + w.id + "/home"),
                item("add_card", "Add a card", onboardingUrl(w, null)), item("terms", "Terms", base() + "/legal/terms/" + legalVersion));
        JSONArray sections = new JSONArray();
        for (Card c : w.cards) {
            if (cardId != null && !cardId.equals(c.id) && !cardId.equals(c.contractId)) continue;
            sections.put(section(c.displayName, w.id, c.contractId, item("limits", "Limits", base() + "/portal/" + c.id + "/limits"),
                    item("transactions", "Transactions", base() + "/portal/" + c.id + "/transactions")));
        }
        return new JSONObject().put("wallet", wallet).put("cards", sections);
    }

    private JSONObject section(String label, String walletId, String contractId, JSONObject... items) throws JSONException {
        JSONArray order = new JSONArray();
        JSONObject byKey = new JSONObject();
        for (JSONObject i : items) {
            order.put(i.getString("key"));
            byKey.put((String) i.remove("key"), i);
        }
        return new JSONObject().put("label", label).put("privatra_id", walletId).put("contract_id", contractId)
                .put("icon_url", base() + "/banks/standin/icon").put("items_order", order).put("items", byKey);
    }

    private JSONObject item(String key, String label, String url) throws JSONException {
        return new JSONObject().put("key", key).put("label", label).put("url", url).put("icon_url", base() + "/banks/standin/icon").put("value", "");
    }

    private JSONObject tutorial(Wallet w) throws JSONException {
        JSONArray pages = new JSONArray().put(page("Welcome", "Your wallet for " + w.sdkHost + " is set up.", "continue", null));
        for (Card c : w.cards) pages.put(page(c.displayName, "Show the barcode of " + c.displayName + " at the till.", "continue", null));
        pages.put(page("Add a card", w.cards.size() + " card(s) in this wallet.", "onboarding", onboardingUrl(w, null)));
        return new JSONObject().put("pages", pages).put("pagination_indicator_primary_color", "#1565C0")
                .put("pagination_indicator_secondary_color", "#B0BEC5");
    }

    private static JSONObject page(String title, String body, String action, String url) throws JSONException {
        return new JSONObject().put("title", title).put("title_color", "#0D47A1").put("body", body).put("font_color", "#212121")
                .put("primary_button", new JSONObject().put("label", action.equals("continue") ? "Next" : title).put("action", action)
                        .put("url", url).put("font_color", "#FFFFFF").put("background_color", "#1565C0"))
                .put("secondary_button", new JSONObject().put("label", "Skip").put("action", "skip").put("font_color", "#1565C0")
                        .put("background_color", "#FFFFFF"));
    }

    private JSONObject legal() throws JSONException {
        return new JSONObject().put("version", legalVersion).put("legal", new JSONObject()
                .put("terms_and_conditions_url", base() + "/legal/terms/" + legalVersion)
                .put("data_privacy_url", base() + "/legal/privacy/" + legalVersion));
    }

    private String onboardingUrl(Wallet w, String callbackUrl) {
        String token = "onboarding-" + nextId++;
        onboardings.put(token, w);
        return base() + "/onboarding/" + token + (callbackUrl != null ? "?callback_url=" + url(callbackUrl) : "");
    }

    /** The pages behind the URLs handed out; opening an onboarding page completes it with a new card. */
    private MockResponse page(HttpUrl url) {
        String title = url.encodedPath();
        List<String> segments = url.pathSegments();
        if (segments.get(0).equals("onboarding") && onboardings.containsKey(segments.get(1))) {
            Wallet w = onboardings.remove(segments.get(1));
            String name = url.queryParameter("name");
            title = "Card added: " + addCard(w.id, name != null ? name : "Card " + (w.cards.size() + 1));
        }
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><h1>" + title.replace("<", "&lt;") + "</h1></body></html>");
    }

    // ---------------------------------------------------------------- helpers

    private Barcode barcode(Card c, String code, int validitySeconds) {
        Barcode b = new Barcode(c, code != null ? code : digits(18), digits(6), validitySeconds);
        barcodes.put(b.code, b);
        return b;
    }

    private String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(i == 0 ? 1 + random.nextInt(9) : random.nextInt(10));
        return s.toString();
    }

    private Wallet wallet(String id) {
        Wallet w = wallets.get(id);
        if (w == null) throw new IllegalArgumentException("no such wallet " + id);
        return w;
    }

    private Card card(String id) {
        Card c = cards.get(id);
        if (c == null) throw new IllegalArgumentException("no such card " + id);
        return c;
    }

    private static Card ownCard(Wallet w, String id) throws Refusal {
        for (Card c : w.cards) if (c.id.equals(id) || c.contractId.equals(id)) return c;
        throw new Refusal(404, "invalid_card_id");
    }

    private String base() {
        return "https://" + server.hostAndPort();
    }

    private static String symbol(String currency) {
        return Currency.getInstance(currency).getSymbol(Locale.ENGLISH);
    }

    private static String colour(String name) {
        return String.format("#%06X", name.hashCode() & 0x7F7F7F);
    }

    private static String url(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String utc(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static String pem(X509Certificate c) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(c.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse error(int status, String code) throws JSONException {
        return json(new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code)))).setResponseCode(status);
    }

    private static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Wallet {
        final String id;
        String certUuid, sdkHost, reference, secret, lastPayment, language, locale;
        X509Certificate certificate;
        PublicKey key;
        final List<X509Certificate> issued = new ArrayList<>();
        final List<Card> cards = new ArrayList<>();
        final List<Event> events = new ArrayList<>();
        final List<PaymentChannel> channels = new ArrayList<>();
        final Map<String, List<JSONObject>> received = new HashMap<>();

        Wallet(String id) {
            this.id = id;
        }
    }

    private static final class Card {
        final Wallet wallet;
        final String id, displayName, reference;
        final long created = System.currentTimeMillis();
        final List<String> offline = new ArrayList<>();
        String contractId, state = "ACTIVE";
        long counter;
        boolean bluebuy;

        Card(Wallet wallet, String id, String displayName) {
            this.wallet = wallet;
            this.id = id;
            this.displayName = displayName;
            this.reference = "ref-" + id;
        }
    }

    private static final class Barcode {
        final Card card;
        final String code, shortCode;
        final long issued = System.nanoTime();
        final Date validUntil;
        final boolean offline;
        boolean used;

        Barcode(Card card, String code, String shortCode, int validitySeconds) {
            this.card = card;
            this.code = code;
            this.shortCode = shortCode;
            this.validUntil = new Date(System.currentTimeMillis() + validitySeconds * 1000L);
            this.offline = validitySeconds > BARCODE_VALIDITY_SECONDS;
        }
    }

    private static final class Order {
        final Card card;
        final String code, orderId, currency, merchant;
        final int amount;
        String state = "OPEN";

        Order(Card card, String code, int amount, String currency, String merchant) {
            this.card = card;
            this.code = code;
            this.orderId = "id-" + code;
            this.amount = amount;
            this.currency = currency;
            this.merchant = merchant;
        }
    }

    private static final class MerchantToken {
        final Card card;
        final String token, merchant, header;
        String state = "REQUESTED";

        MerchantToken(Card card, String token, String merchant, String header) {
            this.card = card;
            this.token = token;
            this.merchant = merchant;
            this.header = header;
        }
    }

    private static final class Scan {
        final Barcode barcode;
        final String id, currency, merchant;
        final long time;
        final int amount;
        String state = "OPEN";

        Scan(Barcode barcode, String id, long time, int amount, String currency, String merchant) {
            this.barcode = barcode;
            this.id = id;
            this.time = time;
            this.amount = amount;
            this.currency = currency;
            this.merchant = merchant;
        }
    }

    private static final class Event {
        final long id;
        final String name;
        final JSONObject payload;
        boolean acked;

        Event(long id, String name, JSONObject payload) {
            this.id = id;
            this.name = name;
            this.payload = payload;
        }
    }
}
