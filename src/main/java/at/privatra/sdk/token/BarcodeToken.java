/*
 * Holds a barcode and its expiry date read from a JSON payload, and turns them back into JSON.
 * handlePayload sets each field only when its key is present and non-null, so missing keys leave
 * earlier values in place. getMessageType and toString both rebuild the JSON from the current
 * fields, writing the date with DATE_FORMAT_SHORT_UTC, the same format used when parsing it.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCDateTimeUtil;

import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Barcode Token.
 */
class BarcodeToken extends JsonMessageHandler {
    private String barcode;
    private Date validUntil;

    @Override
    String getMessageType() {
        // A LinkedHashMap keeps insertion order, so "barcode" always comes before "valid_until" in
        // the output.
        LinkedHashMap<String, BCTokenJsonUtil.BCJsonEntry> map = new LinkedHashMap<>();
        map.put("barcode", new BCTokenJsonUtil.BCJsonEntry(barcode));
        map.put("valid_until", new BCTokenJsonUtil.BCJsonEntry(BCDateTimeUtil.dateToString(validUntil, BCDateTimeUtil.DATE_FORMAT_SHORT_UTC)));
        return BCTokenJsonUtil.toJsonObject(map);
    }

    @Override
    void handlePayload(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.isNull("barcode")) {
            barcode = jsonObject.getString("barcode");
        }
        if (!jsonObject.isNull("valid_until")) {
            validUntil = BCDateTimeUtil.dateFromString(jsonObject.getString("valid_until"), BCDateTimeUtil.DATE_FORMAT_SHORT_UTC);
        }
    }

    protected BarcodeToken() {

    }

    protected String getBarcode() {
        return barcode;
    }

    protected Date getValidUntil() {
        return validUntil;
    }

    /**
     * The token as String in JSON format.
     *
     * @return JSON formatted String
     */
    @Override
    public String toString() {
        return getMessageType();
    }
}
