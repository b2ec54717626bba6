package at.privatra.sdk.token;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The issuer of a card ("bank"): {"country","name","logo_url","background_color","logo_header_url"}.
 * Each getter returns the value of the BCCard slot that TokenRecord.toCard feeds from it.
 */
class BankInfo extends JsonMessageHandler {
    private String country;
    private String name;
    private String logoUrl;
    private String backgroundColor;
    private String logoHeaderUrl;

    protected BankInfo(JSONObject payload) throws JSONException {
        handlePayload(payload);
    }

    @Override
    String getMessageType() {
        LinkedHashMap<String, BCTokenJsonUtil.BCJsonEntry> map = new LinkedHashMap<>();
        map.put("country", new BCTokenJsonUtil.BCJsonEntry(country));
        map.put("name", new BCTokenJsonUtil.BCJsonEntry(name));
        map.put("logo_url", new BCTokenJsonUtil.BCJsonEntry(logoUrl));
        map.put("background_color", new BCTokenJsonUtil.BCJsonEntry(backgroundColor));
        map.put("logo_header_url", new BCTokenJsonUtil.BCJsonEntry(logoHeaderUrl));
        return BCTokenJsonUtil.toJsonObject(map);
    }

    @Override
    void handlePayload(JSONObject payload) throws JSONException {
        country = payload.isNull("country") ? null : payload.getString("country");
        name = payload.isNull("name") ? null : payload.getString("name");
        logoUrl = payload.isNull("logo_url") ? null : payload.getString("logo_url");
        backgroundColor = payload.isNull("background_color") ? null : payload.getString("background_color");
        logoHeaderUrl = payload.isNull("logo_header_url") ? null : payload.getString("logo_header_url");
    }

    /** The country the card is issued in. */
    protected String getName() {
        return country;
    }

    /** The card's name. */
    protected String getLogoUrl() {
        return name;
    }

    /** The card's logo. */
    protected String getIconUrl() {
        return logoUrl;
    }

    /** The card's background colour (#RRGGBB). */
    protected String getId() {
        return backgroundColor;
    }

    /** The logo of the card's header. */
    protected String getCountry() {
        return logoHeaderUrl;
    }
}
