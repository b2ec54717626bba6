package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to a barcode request (POST sessions): the new session JWT and the barcode,
 * {"jwt","counter","validity","short_code","transaction_id","type"}.
 */
class CardPaymentResult extends JwtResponse {
    private long counter;
    private int validity;
    private String shortCode;
    private String transactionId;
    private int type;

    protected CardPaymentResult(BCRestResponse response) throws JSONException {
        super(response);
        if (response.getResponseBody() != null) {
            JSONObject json = new JSONObject(response.getResponseBody());
            counter = json.optLong("counter");
            validity = json.optInt("validity");
            shortCode = json.isNull("short_code") ? null : json.getString("short_code");
            transactionId = json.isNull("transaction_id") ? null : json.getString("transaction_id");
            type = json.optInt("type");
        }
    }

    protected String token() {
        return getJwt();
    }

    protected long counter() {
        return counter;
    }

    /** Seconds the barcode stays valid. */
    protected int validity() {
        return validity;
    }

    /** The short code of the barcode, or null. */
    protected String expiry() {
        return shortCode;
    }

    /** The online long code of the barcode. */
    protected String transactionId() {
        return transactionId;
    }

    protected int type() {
        return type;
    }
}
