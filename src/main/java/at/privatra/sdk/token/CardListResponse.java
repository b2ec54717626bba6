package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cardList REST response body.
 */

class CardListResponse extends JwtResponse {

    private LinkedList<TokenRecord> cards;
    private String newCardUrl;
    private String webviewUrl;
    private String newWebviewUrl;
    private BCUiSdkConfig uiSdkConfig;
    private boolean showDefaultCard;
    private boolean showCardSettingsIcon;
    private boolean enableExtendedCustomTextProvider;


    /**
     * Create a response wrapper for the card list. If the {@code responseBody} of the response is null,
     * this doesn't throw exceptions, but instead leaves all fields unset.
     *
     * @param response the result of a successful request to the cardList endpoint. Also contains the JWT in the header
     *
     * @throws JSONException if the parsed json has invalid fields
     * @throws BCTokenJsonException if the card list object could not be deserialized
     */
    protected CardListResponse(BCRestResponse response) throws JSONException, BCTokenJsonException {
        super(response);
        // A null body returns after the superclass has read the JWT, so every field stays unset
        // and both display flags stay false, not their usual true defaults.
        if(response.getResponseBody() == null) return;
        JSONObject jsonObject = new JSONObject(response.getResponseBody());
        // isNull is true for an absent key and for a JSON null, so either leaves cards null rather
        // than empty; an empty array gives an empty list.
        if (!jsonObject.isNull("cards")) {
            cards = new LinkedList<>();
            cards.addAll(BCTokenJsonUtil.parseJsonArray(TokenRecord.class, jsonObject.getJSONArray("cards").toString()));
        }
        if (!jsonObject.isNull("new_card_url")) {
            newCardUrl = jsonObject.getString("new_card_url");
        }
        if (!jsonObject.isNull("webview_url")) {
            webviewUrl = jsonObject.getString("webview_url");
        }
        if (!jsonObject.isNull("new_webview_url")) {
            newWebviewUrl = jsonObject.getString("new_webview_url");
        }
        // A missing or non-boolean value falls back to true, so these two stay on unless the
        // server turns them off.
        showDefaultCard = jsonObject.optBoolean("show_default_card", true);
        showCardSettingsIcon = jsonObject.optBoolean("show_card_settings_icon", true);
        // The config is read with getString and passed as a whole to fromJson.
        if (!jsonObject.isNull("ui_sdk_config")) {
            String uiSdkConfigString = jsonObject.getString("ui_sdk_config");
            uiSdkConfig = BCUiSdkConfig.Companion.fromJson(uiSdkConfigString);
        }
        // Defaults to false, unlike the two display flags above.
        enableExtendedCustomTextProvider = jsonObject.optBoolean("enable_extended_custom_text_provider", false);
    }

    protected String getNewWebviewUrl() {
        return newWebviewUrl;
    }

    protected LinkedList<TokenRecord> getCards() {
        return cards;
    }

    protected String getNewCardUrl() {
        return newCardUrl;
    }

    protected String getWebviewUrl() {
        return webviewUrl;
    }

    protected BCUiSdkConfig getUiSdkConfig() {
        return uiSdkConfig;
    }

    protected boolean isEnableExtendedCustomTextProvider() {
        return enableExtendedCustomTextProvider;
    }

    protected boolean isShowCardSettingsIcon() {
        return showCardSettingsIcon;
    }

    protected boolean isShowDefaultCard() {
        return showDefaultCard;
    }
}
