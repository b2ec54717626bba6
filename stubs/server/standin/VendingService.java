// Stand-in for the vending machines' REST service (the calls of VendingMachineRestClient, paths //api/...,
// parameters in the query also on POST). It knows the machines it is told about (addMachine) and relays the
// frames of the server-relayed machines (names with "bluebuy" or starting "bf", see stubs/vending):
// F(id, d) = 02 id 00 ESC(d) 00 00 03 and n = the first 16 bytes of SHA-256(name); it makes the welcome
// F(0x50,n), vend F(0x53,n|productId), return key F(0x55,n) and abort F(0x65,n) frames and checks the start
// F(0x51,n|name), keypad F(0x52,n|productId) and dispensed F(0x54,n|productId) frames (F(0x56,n|productId):
// the vend failed). Every answer is computed from the request and the state the earlier requests left.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VendingService implements StandInServer.Service {

    private static final class Machine {
        final int id;
        final String name;
        final String merchant;
        final List<String> products;
        final List<Integer> prices;

        Machine(int id, String name, String merchant, Map<String, Integer> prices) {
            this.id = id;
            this.name = name;
            this.merchant = merchant;
            this.products = new ArrayList<>(prices.keySet());
            this.prices = new ArrayList<>(prices.values());
        }
    }

    /** A product chosen in the app or on the keypad; paid once finalized. */
    private static final class Purchase {
        final Machine machine;
        final int productId;
        final boolean keypad;
        final String token;
        boolean paid;

        Purchase(Machine machine, int productId, boolean keypad, String token) {
            this.machine = machine;
            this.productId = productId;
            this.keypad = keypad;
            this.token = token;
        }
    }

    private final Map<String, Machine> machines = new ConcurrentHashMap<>();
    private final Map<String, Machine> sessions = new ConcurrentHashMap<>();
    private final Map<String, Purchase> purchases = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Registers a machine by its advertised name; its products are numbered from 1 in the map's order, prices in cents. */
    public void addMachine(String name, String merchant, LinkedHashMap<String, Integer> prices) {
        machines.put(name, new Machine(machines.size() + 1, name, merchant, prices));
    }

    @Override
    public MockResponse serve(RecordedRequest request) throws Exception {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath().replaceFirst("^/+", "");
        if (!path.startsWith("api/")) return null;
        boolean get = path.equals("api/get_vending_machine");
        if (!request.getMethod().equals(get ? "GET" : "POST")) return null;
        switch (path) {
            case "api/get_vending_machine": {
                Machine machine = machines.get(parameter(url, "ble_ssid"));
                if (machine == null) return error(404, "unknown vending machine");
                byte[] n = nonce(machine.name);
                return ok(new JSONObject()
                        .put("vending_machine", new JSONObject().put("id", machine.id).put("name", machine.name))
                        .put("payload", base64(frame(0x50, n)))
                        .put("abort_payload", base64(frame(0x65, n))));
            }
            case "api/start_session": {
                Machine machine = machines.get(parameter(url, "ble_ssid"));
                byte[] data = data(url, 0x51);
                if (machine == null || data == null
                        || !Arrays.equals(data, concat(nonce(machine.name), machine.name.getBytes(StandardCharsets.UTF_8)))) {
                    return error(400, "no session start from this machine");
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, machine);
                JSONArray products = new JSONArray();
                for (int i = 0; i < machine.products.size(); i++) {
                    products.put(new JSONObject().put("id", i + 1).put("name", machine.products.get(i))
                            .put("euro", machine.prices.get(i) / 100).put("euro_cent", machine.prices.get(i) % 100));
                }
                return ok(new JSONObject().put("session_uuid", session).put("products", products));
            }
            case "api/start_purchase_products":
            case "api/initialize_payment": {
                Machine machine = sessions.get(parameter(url, "session_uuid"));
                if (machine == null) return error(404, "unknown session");
                boolean keypad = path.equals("api/initialize_payment");
                int productId;
                if (keypad) {
                    byte[] data = data(url, 0x52);
                    if (data == null || data.length != 20 || !Arrays.equals(Arrays.copyOf(data, 16), nonce(machine.name))) {
                        return error(400, "no keypad selection from this machine");
                    }
                    productId = ByteBuffer.wrap(data, 16, 4).getInt();
                } else {
                    productId = Integer.parseInt(parameter(url, "product_id"));
                }
                if (productId < 1 || productId > machine.prices.size()) return error(404, "unknown product");
                byte[] token = new byte[16];
                random.nextBytes(token);
                Purchase purchase = new Purchase(machine, productId, keypad, Base64.getUrlEncoder().withoutPadding().encodeToString(token));
                String reference = UUID.randomUUID().toString();
                purchases.put(reference, purchase);
                return ok(new JSONObject().put("reference", reference).put("merchant", machine.merchant)
                        .put("token", purchase.token).put("amount", machine.prices.get(productId - 1))
                        .put("currency", "EUR"));
            }
            case "api/finalize_payment":
            case "api/finalize_purchase_products": {
                Purchase purchase = purchases.get(parameter(url, "session_uuid"));
                String barcode = url.queryParameter("barcode");
                if (purchase == null || purchase.paid || purchase.keypad != path.equals("api/finalize_payment")) {
                    return error(404, "no open purchase");
                }
                if (!purchase.token.equals(url.queryParameter("token")) || barcode == null || barcode.isEmpty()) {
                    return error(402, "payment refused");
                }
                purchases.remove(parameter(url, "session_uuid"));
                purchase.paid = true;
                String reference = UUID.randomUUID().toString();
                purchases.put(reference, purchase);
                return ok(new JSONObject().put("reference", reference)
                        .put("payload", base64(frame(0x53, nonce(purchase.machine.name), productId(purchase.productId)))));
            }
            case "api/end_session": {
                Purchase purchase = purchases.remove(parameter(url, "session_uuid"));
                if (purchase == null || !purchase.paid) return error(404, "no paid purchase");
                byte[] expected = concat(nonce(purchase.machine.name), productId(purchase.productId));
                if (Arrays.equals(data(url, 0x56), expected)) return error(409, "vend failed");
                if (!Arrays.equals(data(url, 0x54), expected)) return error(400, "no dispense report for this purchase");
                return ok(new JSONObject().put("payload", base64(frame(0x55, nonce(purchase.machine.name)))));
            }
            default:
                return null;
        }
    }

    private static MockResponse ok(JSONObject body) throws Exception {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.put("status", "ok").toString());
    }

    private static MockResponse error(int code, String message) throws Exception {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(new JSONObject().put("status", "error").put("error_code", code).put("error_message", message).toString());
    }

    private static String parameter(HttpUrl url, String name) {
        return Objects.toString(url.queryParameter(name), "");
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** The data of the frame in the query parameter payload, if it is a frame with the given id. */
    private static byte[] data(HttpUrl url, int id) {
        String payload = url.queryParameter("payload");
        return payload == null ? null : data(Base64.getMimeDecoder().decode(payload), id);
    }

    static byte[] data(byte[] frame, int id) {
        int length = frame.length;
        if (length < 6 || frame[0] != 2 || frame[1] != (byte) id || frame[length - 1] != 3) return null;
        return unescape(Arrays.copyOfRange(frame, 3, length - 3));
    }

    static byte[] frame(int id, byte[]... data) {
        byte[] escaped = escape(concat(data));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(2);
        frame.write(id);
        frame.write(0);
        frame.write(escaped, 0, escaped.length);
        frame.write(0);
        frame.write(0);
        frame.write(3);
        return frame.toByteArray();
    }

    static byte[] nonce(String name) throws Exception {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8)), 16);
    }

    static byte[] productId(int id) {
        return ByteBuffer.allocate(4).putInt(id).array();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** A 0x10 before every 0x02, 0x03 and 0x10. */
    static byte[] escape(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : data) {
            if (b == 2 || b == 3 || b == 0x10) out.write(0x10);
            out.write(b);
        }
        return out.toByteArray();
    }

    static byte[] unescape(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0x10) i++;
            if (i < data.length) out.write(data[i]);
        }
        return out.toByteArray();
    }
}
