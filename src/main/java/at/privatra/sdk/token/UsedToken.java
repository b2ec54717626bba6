package at.privatra.sdk.token;

import at.privatra.sdk.core.BCDateTimeUtil;

import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A barcode of a card that was shown while the payment service could not be told, with the time;
 * the next barcode request reports it as used.
 */
class UsedToken extends JsonMessageHandler {
    private String token;
    private Date usedAt;

    protected UsedToken() {
    }

    protected UsedToken(String token, Date usedAt) {
        this.token = token;
        this.usedAt = usedAt;
    }

    @Override
    String getMessageType() {
        LinkedHashMap<String, BCTokenJsonUtil.BCJsonEntry> map = new LinkedHashMap<>();
        map.put("token", new BCTokenJsonUtil.BCJsonEntry(token));
        map.put("used_at", new BCTokenJsonUtil.BCJsonEntry(BCDateTimeUtil.dateToString(usedAt, BCDateTimeUtil.DATE_FORMAT_SHORT_UTC)));
        return BCTokenJsonUtil.toJsonObject(map);
    }

    @Override
    void handlePayload(JSONObject payload) throws JSONException {
        if (!payload.isNull("token")) {
            token = payload.getString("token");
        }
        if (!payload.isNull("used_at")) {
            usedAt = BCDateTimeUtil.dateFromString(payload.getString("used_at"), BCDateTimeUtil.DATE_FORMAT_SHORT_UTC);
        }
    }
}
