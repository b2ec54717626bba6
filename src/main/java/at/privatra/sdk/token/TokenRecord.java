/*
 * Holds one token's data parsed from JSON and turns it back into JSON text or into a BCCard.
 * handlePayload merges a payload into the fields, and getMessageType and toString serialize them.
 * copyFrom takes another record's plain and nested values but keeps this record's own barcode
 * lists and portal URL. Because parsing merges rather than replaces, the same record can absorb
 * several partial payloads over time.
 */
package at.privatra.sdk.token;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

class TokenRecord extends JsonMessageHandler {
	private String tokenId;
	private String reference;
	private String state;
	private String webviewUrl;
	private String displayName;
	private long timestamp;
	private BankInfo bank;
	private BluebuyFlag features;
	private LinkedList<BarcodeToken> offlineBarcodes;
	private LinkedList<UsedToken> usedTokens;
	private String portalUrl;
	private String cardSwitchParameter;
	private String contractId;
	private BCTokenDtoLimit limit;
	private BCTokenDtoOverlay overlay;
	private String barcodeColor;
	private Boolean showLogo;

	protected TokenRecord() {

	}

	@Override
	String getMessageType() {
		// Serializes the record to JSON text. The entries go into a LinkedHashMap so the keys keep
		// insertion order, and the six base keys are always written, even when their values are
		// null.
		LinkedHashMap<String, BCTokenJsonUtil.BCJsonEntry> jsonEntries = new LinkedHashMap<>();
		jsonEntries.put("id", new BCTokenJsonUtil.BCJsonEntry(tokenId));
		jsonEntries.put("reference", new BCTokenJsonUtil.BCJsonEntry(reference));
		jsonEntries.put("state", new BCTokenJsonUtil.BCJsonEntry(state));
		jsonEntries.put("webview_url", new BCTokenJsonUtil.BCJsonEntry(webviewUrl));
		jsonEntries.put("display_name", new BCTokenJsonUtil.BCJsonEntry(displayName));
		// The timestamp is written as its decimal string, so 42 becomes "42".
		jsonEntries.put("timestamp", new BCTokenJsonUtil.BCJsonEntry(timestamp + ""));
		// Optional values are written only when they are set; nested objects and lists are passed
		// with the second argument true, and plain strings are passed without it.
		if (bank != null)
			jsonEntries.put("bank", new BCTokenJsonUtil.BCJsonEntry(bank.toJson(), true));
		if (features != null)
			jsonEntries.put("features", new BCTokenJsonUtil.BCJsonEntry(features.toJson(), true));
		if (offlineBarcodes != null)
			jsonEntries.put("offline_barcodes",
					new BCTokenJsonUtil.BCJsonEntry(BCTokenJsonUtil.toJsonArray(offlineBarcodes), true));
		if (usedTokens != null)
			jsonEntries.put("used_tokens", new BCTokenJsonUtil.BCJsonEntry(BCTokenJsonUtil.toJsonArray(usedTokens), true));
		if (portalUrl != null)
			jsonEntries.put("portal_url", new BCTokenJsonUtil.BCJsonEntry(portalUrl));
		if (cardSwitchParameter != null)
			jsonEntries.put("card_switch_parameter", new BCTokenJsonUtil.BCJsonEntry(cardSwitchParameter));
		if (contractId != null)
			jsonEntries.put("contract_id", new BCTokenJsonUtil.BCJsonEntry(contractId));
		if (limit != null)
			jsonEntries.put("limit", new BCTokenJsonUtil.BCJsonEntry(limit.toJson(), true));
		if (barcodeColor != null) {
			jsonEntries.put("barcode_color", new BCTokenJsonUtil.BCJsonEntry(barcodeColor));
		}
		if (showLogo != null) {
			// showLogo is written as the string "true" or "false".
			jsonEntries.put("show_privatra_logo", new BCTokenJsonUtil.BCJsonEntry(showLogo + ""));
		}

		return BCTokenJsonUtil.toJsonObject(jsonEntries);
	}

	@Override
	void handlePayload(JSONObject payload) throws JSONException, BCTokenJsonException {
		// Merges the payload into this record. A null payload, or a key that is missing or JSON
		// null, leaves the current field unchanged, so a partial payload overwrites only the keys
		// it carries.
		if (payload != null) {
			if (!payload.isNull("id")) {
				tokenId = payload.getString("id");
			}
			if (!payload.isNull("reference")) {
				reference = payload.getString("reference");
			}
			if (!payload.isNull("state")) {
				state = payload.getString("state");
			}
			if (!payload.isNull("webview_url")) {
				webviewUrl = payload.getString("webview_url");
			}
			if (!payload.isNull("display_name")) {
				displayName = payload.getString("display_name");
			}
			if (!payload.isNull("timestamp")) {
				timestamp = payload.getLong("timestamp");
			}
			if (!payload.isNull("bank")) {
				JSONObject bankInfoJson = payload.getJSONObject("bank");
				bank = new BankInfo(bankInfoJson);
			}
			if (!payload.isNull("features")) {
				JSONObject featuresJson = payload.getJSONObject("features");
				features = new BluebuyFlag(featuresJson);
			}
			if (!payload.isNull("offline_barcodes")) {
				// The barcode and used-token lists are replaced by fresh lists, not appended to.
				offlineBarcodes = new LinkedList<>();
				offlineBarcodes.addAll(BCTokenJsonUtil.parseJsonArray(BarcodeToken.class, payload.getJSONArray("offline_barcodes").toString()));
			}
			if (!payload.isNull("used_tokens")) {
				usedTokens = new LinkedList<>();
				usedTokens.addAll(BCTokenJsonUtil.parseJsonArray(UsedToken.class, payload.getJSONArray("used_tokens").toString()));
			}
			if (!payload.isNull("portal_url")) {
				portalUrl = payload.getString("portal_url");
			}
			if (!payload.isNull("card_switch_parameter")) {
				cardSwitchParameter = payload.getString("card_switch_parameter");
			}
			if (!payload.isNull("contract_id")) {
				contractId = payload.getString("contract_id");
			}
			if (!payload.isNull("limit")) {
				// optString yields the nested value's JSON text, which the companion fromJson then
				// parses.
				limit = BCTokenDtoLimit.Companion.fromJson(payload.optString("limit", null));
			}
			if (!payload.isNull("overlay")) {
				overlay = BCTokenDtoOverlay.Companion.fromJson(payload.optString("overlay", null));
			}
			if (!payload.isNull("barcode_color")) {
				barcodeColor = payload.getString("barcode_color");
			}
			// show_privatra_logo defaults to true only when no earlier payload set it. A first
			// payload without the key gives true, while a later payload without the key keeps a
			// previous false.
			if (!payload.isNull("show_privatra_logo")) {
				showLogo = payload.getBoolean("show_privatra_logo");
			} else if (showLogo == null) {
				showLogo = true;
			}
		}
	}

	/**
	 * Copies field references, so nested objects end up shared with other. portalUrl,
	 * offlineBarcodes and usedTokens are not copied and keep this record's values.
	 */
	protected void copyFrom(TokenRecord other) {
		tokenId = other.tokenId;
		reference = other.reference;
		state = other.state;
		webviewUrl = other.webviewUrl;
		displayName = other.displayName;
		bank = other.bank;
		features = other.features;
		timestamp = other.timestamp;
		cardSwitchParameter = other.cardSwitchParameter;
		contractId = other.contractId;
		limit = other.limit;
		overlay = other.overlay;
		barcodeColor = other.barcodeColor;
		showLogo = other.showLogo;
	}

	/**
	 * BCCardState.valueOf throws if state is null or names no constant. Missing bank data maps to
	 * null card fields, and missing features map to false.
	 */
	protected BCCard toCard() {
		return new BCCard(
				tokenId,
				reference,
				BCCardState.valueOf(state),
				bank != null ? bank.getName() : null,
				bank != null ? bank.getLogoUrl() : null,
				bank != null ? bank.getIconUrl() : null,
				bank != null ? bank.getId() : null,
				features != null ? features.getFlag() : false,
				displayName,
				bank != null ? bank.getCountry() : null,
				webviewUrl,
				timestamp,
				portalUrl,
				cardSwitchParameter,
				contractId,
				limit != null ? BCTokenRestMappingKt.toBCLimit(limit) : null,
				overlay != null ? BCTokenRestMappingKt.toBCOverlay(overlay) : null,
				barcodeColor,
				showLogo
		);
	}

	/**
	 * Fills the fields through handlePayload, so showLogo starts as true when the key is absent.
	 */
	protected TokenRecord(JSONObject tokenJsonInfo) throws JSONException, BCTokenJsonException {
		handlePayload(tokenJsonInfo);
	}

	protected void setPortalUrl(String portalUrl) {
		this.portalUrl = portalUrl;
	}

	protected void setOfflineBarcodes(LinkedList<BarcodeToken> offlineBarcodes) {
		this.offlineBarcodes = offlineBarcodes;
	}

	protected String getTokenId() {
		return tokenId;
	}

	protected void setUsedTokens(LinkedList<UsedToken> usedTokens) {
		this.usedTokens = usedTokens;
	}

	protected LinkedList<BarcodeToken> getOfflineBarcodes() {
		return offlineBarcodes;
	}

	protected String getReference() {
		return reference;
	}

	protected String getState() {
		return state;
	}

	protected LinkedList<UsedToken> getUsedTokens() {
		return usedTokens;
	}

	/**
	 * Returns the JSON text built by getMessageType.
	 */
	@Override
	public String toString() {
		return getMessageType();
	}

}
