package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

public class BCLoyaltyNotification {

    protected static final String KEY_EXP_ENTRIES = "expires_after";
    protected static final String KEY_FETCHED_ENTRIES = "fetched";
    private String url;
    private String target;
    private String message;
    private String backgroundColor;
    private String fontColor;
    private String iconUrl;
    private String iconData;
    private long expiresOnTimestamp;
    private int expiresAfterEntries;
    private int fetchedEntries;

    /**
     * Default constructor.
     */
    public BCLoyaltyNotification() {

    }

    /**
     * Checks if the notification is expired.
     *
     * @return True if the notification is expired.
     */
    protected boolean isExpired() {
        boolean isExpired = false;

        // check timestamp
        if (expiresOnTimestamp > 0) {
            if (System.currentTimeMillis() > (expiresOnTimestamp * 1000)) {
                isExpired = true;
            }
        }

        // check entries
        if (expiresAfterEntries > 0) {
            if (fetchedEntries >= expiresAfterEntries) {
                isExpired = true;
            }
        }

        return isExpired;
    }

    /**
     * Parse {@link BCLoyaltyNotification} to a json object.
     * @return The json object of the notification.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObjectNotification = new JSONObject();

        jsonObjectNotification.put("url", url);
        jsonObjectNotification.put("target", target);
        jsonObjectNotification.put("message", message);
        jsonObjectNotification.put("bg_color", backgroundColor);
        jsonObjectNotification.put("color", fontColor);
        jsonObjectNotification.put("icon_url", iconUrl);
        jsonObjectNotification.put("icon_data", iconData);
        jsonObjectNotification.put("expires_on", expiresOnTimestamp);
        jsonObjectNotification.put(KEY_EXP_ENTRIES, expiresAfterEntries);
        jsonObjectNotification.put(KEY_FETCHED_ENTRIES, fetchedEntries);

        return jsonObjectNotification;
    }

    /**
     * Creates a {@link BCLoyaltyNotification} using a json object.
     * @param jsonObject The json object holding the notification.
     * @throws JSONException If the fetched entries are missing.
     */
    protected BCLoyaltyNotification(JSONObject jsonObject) throws JSONException {
        // get strings
        url = jsonObject.optString("url");
        target = jsonObject.optString("target");
        message = jsonObject.optString("message");
        backgroundColor = jsonObject.optString("bg_color");
        fontColor = jsonObject.optString("color");

        iconUrl = jsonObject.optString("icon_url");
        // clear values
        if (iconUrl.equalsIgnoreCase("null") || iconUrl.length() == 0) {
            iconUrl = null;
        }

        iconData = jsonObject.optString("icon_data");
        if (iconData.equalsIgnoreCase("null") || iconData.length() == 0) {
            iconData = null;
        }

        // get numbers
        try {
            expiresOnTimestamp = jsonObject.getLong("expires_on");
        } catch (JSONException e) {
            expiresOnTimestamp = 0;
        }
        try {
            expiresAfterEntries = jsonObject.getInt(KEY_EXP_ENTRIES);
        } catch (JSONException e) {
            expiresAfterEntries = 0;
        }

        fetchedEntries = jsonObject.getInt(KEY_FETCHED_ENTRIES);
    }

    /**
     * Gets the backgroundColor.
     *
     * @return Backgroundcolor.
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Gets the fetchedEntries.
     *
     * @return FetchedEntries.
     */
    protected int getFetchedEntries() {
        return fetchedEntries;
    }

    /**
     * Gets the fontColor.
     *
     * @return Fontcolor.
     */
    public String getFontColor() {
        return fontColor;
    }

    /**
     * Gets the iconData.
     *
     * @return IconData or null.
     */
    public String getIconData() {
        return iconData;
    }

    /**
     * Gets the iconUrl.
     *
     * @return IconUrl or null.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Gets the message of the loyalty.
     * @return Loyalty message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets the target where the url will be opened.
     * @return The target for the url.
     */
    public String getTarget() {
        return target;
    }

    /**
     * Gets the url of the loyalty.
     *
     * @return Loyalty url.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Increments the fetchedEntries counter.
     */
    protected void incrementFechted() {
        fetchedEntries++;
    }

    /**
     * Checks if the target is browser.
     * @return True if the notification is a browser target.
     */
    public boolean isTargetBrowser() {
        return "browser".equalsIgnoreCase(target);
    }

    /** Checks if the target is empty or webview. */
    public boolean isTargetWebView() {
        return (target == null || target.isEmpty() || "webview".equalsIgnoreCase(target));
    }

    /**
     * Sets the backgroundColor.
     *
     * @param backgroundColor BackgroundColor.
     */
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Sets the expiresAfterEntries.
     *
     * @param expiresAfterEntries ExpiresAfterEntries.
     */
    public void setExpiresAfterEntries(int expiresAfterEntries) {
        this.expiresAfterEntries = expiresAfterEntries;
    }

    /**
     * Sets the expiry timestamp.
     *
     * @param expiresOnTimestamp ExpiresOnTimestamp.
     */
    public void setExpiresAfterTimestamp(long expiresOnTimestamp) {
        this.expiresOnTimestamp = expiresOnTimestamp;
    }

    /**
     * Sets the fetchedEntries.
     *
     * @param fetchedEntries FetchedEntries.
     */
    public void setFetchedEntries(int fetchedEntries) {
        this.fetchedEntries = fetchedEntries;
    }

    /**
     * Sets the fontColor.
     *
     * @param fontColor FontColor.
     */
    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * Sets the iconData.
     *
     * @param iconData IconData.
     */
    public void setIconData(String iconData) {
        this.iconData = iconData;
    }

    /**
     * Sets the iconUrl.
     *
     * @param iconUrl IconUrl.
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Sets the message.
     *
     * @param message Message.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Sets the target.
     *
     * @param target Target.
     */
    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Sets the url.
     *
     * @param url Url.
     */
    public void setUrl(String url) {
        this.url = url;
    }

}
