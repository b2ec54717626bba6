/*
 * Parses the answer that starts a purchase or payment. RestResponse's constructor reads the status
 * and error fields first, then this one copies reference, merchant, token, amount and currency.
 * Each is read only when its key holds a non-null value, so absent strings stay null and an absent
 * amount stays 0.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response from start_purchase_products and initialize_payment
 */
class PurchaseResponse extends RestResponse {

    private String reference;
    private String merchant;
    private String token;
    private int amount;
    private String currency;

    protected String getReference() {
        return reference;
    }

    protected String getMerchant() {
        return merchant;
    }

    protected String getToken() {
        return token;
    }

    protected int getAmount() {
        return amount;
    }

    protected String getCurrency() {
        return currency;
    }

    protected PurchaseResponse(JSONObject jsonResponse) throws JSONException {
        super(jsonResponse);

        if (!jsonResponse.isNull("reference")) {
            reference = jsonResponse.getString("reference");
        }
        if (!jsonResponse.isNull("merchant")) {
            merchant = jsonResponse.getString("merchant");
        }
        if (!jsonResponse.isNull("token")) {
            token = jsonResponse.getString("token");
        }
        // getInt throws JSONException for text that is not a number; a missing amount reads as 0,
        // the same as a real zero.
        if (!jsonResponse.isNull("amount")) {
            amount = jsonResponse.getInt("amount");
        }
        if (!jsonResponse.isNull("currency")) {
            currency = jsonResponse.getString("currency");
        }
    }
}
