/*
 * Persists the SDK's settings, card list and secrets in one Android preferences file through an
 * EncryptedPreferences store, with a typed getter and setter per key. The constructor probes the
 * file to decide whether it is still readable in the legacy PKCS1 mode or should use the OAEP
 * mode, and migrateSecurityMode later rekeys the listed entries from the former to the latter.
 * Plain values go through the put/get calls, while cards, salt, JWT, host, certificate id and
 * notification id go through the secure variants, which take a code or secret and are read back
 * with the same one. Most setters catch CryptoException and only log it, so callers never learn of
 * a failed write; savePin, changeSecret and flush are the ones that report failure.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class BCTokenSharedPreferencesManager {
	/**
	 * Process-wide singleton; getInstance replaces it only while it is null or not initialized, so
	 * the Context and modes passed on later calls are ignored.
	 */
	private static BCTokenSharedPreferencesManager instance = null;
	/**
	 * Keys handed to rekey during migration and to changeSecret. Several entries begin with a
	 * space; they must stay identical to the spaced strings the accessors below use, since both
	 * refer to the same stored entries. Secure entries such as KEY_CARDS, KEY_SALT and
	 * KEY_JWT_TOKEN are not in this list.
	 */
	private static final String[] preferenceKeys = new String[]{"KEY_DEVICE_ID", "KEY_STATE",
			"KEY_NUM_OF_FAILED_UNLOCKS", "KEY_PRIVATRA_ID",
			"KEY_ACTIVE_USER_ID", "KEY_PIN_LENGTH", "KEY_FINGERPRINT",
			"KEY_FINGERPRINT_ACTIVE", "KEY_FINGERPRINT_IV",
			" KEY_CARD_POS", " KEY_PORTAL_URL", " KEY_NEW_CARD_URL",
			" KEY_BOTTOM_SHEET_WEB_VIEW_URL", " KEY_SHOW_DEFAULT_CARD",
			" KEY_SHOW_CARD_SETTINGS", " KEY_UI_SDK_CONFIG", "KEY_HAS_ONBOARDED_CARDS",
			"ENABLE_EXTENDED_CUSTOM_TEXT_PROVIDER", "KEY_LEGAL",
			"KEY_ACCEPTED_LEGAL_VERSION", "LOYALTY_NOTIFICATION"};

	private EncryptedPreferences store;
	private boolean initialized;
	/**
	 * Mode the active store was chosen in; migrateSecurityMode switches it to OAEP once rekeying
	 * succeeds, which also stops further migration attempts.
	 */
	private BCSecurityMode securityMode;

	private BCTokenSharedPreferencesManager(Context context, KeyStoreManager keyStoreManager,
											BCRandomMode randomMode) throws CryptoException {
		SharedPreferences initPrefs = context.getSharedPreferences("at.privatra.sdk.token.BCTokenSharedPreferences",
				Context.MODE_PRIVATE);
		// A file without a KEY_STATE entry is treated as a fresh install, and any other entries in
		// it are cleared before the encrypted stores open it.
		if (!initPrefs.contains("KEY_STATE")) {
			//a clean installation is present
			initPrefs.edit().clear().apply();
		}

		BCSecurityMode securityModeOaepMode = BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING;
		// Both stores wrap the same preferences file and differ only in the security mode used for
		// their values.
		EncryptedPreferences encryptedPreferencesOaepMode =
                new EncryptedPreferences(context, "at.privatra.sdk.token.BCTokenSharedPreferences",
                        keyStoreManager, securityModeOaepMode, randomMode);

		BCSecurityMode securityModePkcs1Mode = BCSecurityMode.RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING;
		EncryptedPreferences encryptedPreferencesPkcs1Mode =
                new EncryptedPreferences(context, "at.privatra.sdk.token.BCTokenSharedPreferences",
                        keyStoreManager, securityModePkcs1Mode, randomMode);

		// Probe: if reading KEY_STATE through the PKCS1-mode store yields the sentinel
		// "default_value", the OAEP store is used. A fresh install has no state, so it starts in
		// OAEP mode, while an install whose state reads back through PKCS1 keeps the legacy store
		// until migrated.
		boolean oaepModeAsDefault = encryptedPreferencesPkcs1Mode.getString("KEY_STATE", "default_value")
				.equals("default_value");
		if (oaepModeAsDefault) {
			store = encryptedPreferencesOaepMode;
			securityMode = securityModeOaepMode;
		} else {
			store = encryptedPreferencesPkcs1Mode;
			securityMode = securityModePkcs1Mode;
		}
		// Set only after a store is chosen; if a store constructor or the probe throws
		// CryptoException, no instance is assigned and the next getInstance call tries again.
		initialized = true;
	}

	protected static BCTokenSharedPreferencesManager getInstance(Context context, KeyStoreManager keyStoreManager,
																 BCRandomMode randomMode) throws CryptoException {
		if (instance == null || !instance.initialized) {
			instance = new BCTokenSharedPreferencesManager(context, keyStoreManager, randomMode);
		}

		return instance;
	}

    protected void setHasOnboardedCards(boolean hasOnboardedCards) {
		try {
			// Like the setters below, a CryptoException from the store is logged and swallowed, so
			// the caller cannot tell the value was not saved.
			store.putBoolean("KEY_HAS_ONBOARDED_CARDS", hasOnboardedCards);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put HAS_ONBOARDED_CARDS to shared preferences!");
		}
	}

	protected void setSdkHost(byte[] code, String sdkHost) {
		try {
			// Written under the given code; getSdkHost reads it back with the same bytes.
			store.putSecureString(code, "KEY_SDK_HOST", sdkHost);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put SDK HOST to shared preferences!");
		}
	}

	protected void setNewCardUrl(String newCardUrl) {
		try {
			store.putString(" KEY_NEW_CARD_URL", newCardUrl);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put NEW CARD URL to shared preferences!");
		}
	}

	protected void setShowCardSettings(boolean showCardSettings) {
		try {
			store.putBoolean(" KEY_SHOW_CARD_SETTINGS", showCardSettings);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put SHOW CARD SETTINGS to shared preferences!");
		}
	}

	protected void setPortalUrl(String portalUrl) {
		try {
			store.putString(" KEY_PORTAL_URL", portalUrl);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put PORTAL URL to shared preferences!");
		}
	}

	protected void setShowDefaultCard(boolean showDefaultCard) {
		try {
			store.putBoolean(" KEY_SHOW_DEFAULT_CARD", showDefaultCard);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put SHOW DEFAULT CARD to shared preferences!");
		}
	}

	protected void savePin(byte[] pin) throws BCTokenException, CryptoException {
		// The unlock token is set up first; if that throws, the exception propagates and the PIN
		// length is left unchanged. The stored length is the byte count, so a four-digit PIN
		// passed as four bytes records 4.
		store.initUnlockToken(pin);
		int pinLength = pin.length;
		try {
			store.putInt("KEY_PIN_LENGTH", pinLength);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put PIN LENGTH to shared preferences!");
		}
	}

	protected String getOrCreateDeviceId() {
		// On first call no id exists, so a random UUID is created and stored and later calls
		// return it. If storing fails the fresh id is still returned, but the next call generates
		// a different one.
		String deviceIdStr = store.getString("KEY_DEVICE_ID", null);
		if (deviceIdStr == null) {
			deviceIdStr = UUID.randomUUID().toString();
			try {
				store.putString("KEY_DEVICE_ID", deviceIdStr);
			} catch (CryptoException e) {
				BCLog.e("BCTokenSharedPreferencesManager", "Failed to put DEVICE ID to shared preferences!");
			}
		}
		return deviceIdStr;
	}

	protected void migrateSecurityMode(byte[] code) {
		// Only the legacy PKCS1 store is migrated; once securityMode is OAEP this method does
		// nothing.
		if (securityMode == BCSecurityMode.RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING) {
			try {
				// Every entry named in preferenceKeys is rekeyed with the code; any exception is
				// logged and leaves securityMode unchanged, so a later call retries the migration.
				store.rekey(code, Arrays.asList(preferenceKeys));
				securityMode = BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING;
			} catch (Exception e) {
				BCLog.e("BCTokenSharedPreferencesManager", "migrating security failed", e);
			}
		}
	}

	protected void setFingerprint(byte[] fingerprint) {
		try {
			store.putBytes("KEY_FINGERPRINT", fingerprint);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put FINGERPRINT to shared preferences!");
		}
	}

	protected BCLegal getLegal() {
		String legalStr = store.getString("KEY_LEGAL", null);
		BCLegal legal = null;
		try {
			// fromJson receives null when nothing is stored; any exception it throws is caught and
			// the method returns null.
			legal = BCLegal.fromJson(legalStr);
		} catch (Exception e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to get LEGAL from shared preferences!");
		}
		return legal;
	}

	protected void setFingerprintIv(byte[] iv) {
		try {
			store.putBytes("KEY_FINGERPRINT_IV", iv);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put FINGERPRINT IV to shared preferences!");
		}
	}

	protected JSONObject getLoyaltyNotification() {
		String loyaltyNotificationStr = store.getString("LOYALTY_NOTIFICATION", null);
		// Returns null both when no notification is stored and when the stored text is not valid
		// JSON.
		if (loyaltyNotificationStr != null) {
			try {
				return new JSONObject(loyaltyNotificationStr);
			} catch (JSONException e) {
				BCLog.e("BCTokenSharedPreferencesManager", "Failed to get loyalty notification from shared preferences!");
			}
		}
		return null;
	}

	protected boolean validateSecret(byte[] secret) {
		try {
			// True unless verifySecret throws CryptoException; other runtime exceptions propagate
			// to the caller.
			store.verifySecret(secret);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Secret validation failed.");
			return false;
		}
		return true;
	}

	protected LinkedList<TokenRecord> getCards(byte[] secret) {
		// KEY_CARDS is tried first; if it cannot be parsed, the older KEY_ACCOUNTS entry is tried,
		// and if that fails too an empty list is returned, so cards stored under either key are
		// found.
		String jsonData = store.getSecureString(secret, "KEY_CARDS", null);
        LinkedList<TokenRecord> cards = null;
        try {
			cards = BCTokenJsonUtil.parseJsonArray(TokenRecord.class, jsonData);
		} catch (BCTokenJsonException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to get CARDS from shared preferences!");
			jsonData = store.getSecureString(secret, "KEY_ACCOUNTS", null);
			try {
				cards = BCTokenJsonUtil.parseJsonArray(TokenRecord.class, jsonData);
			} catch (BCTokenJsonException e1) {
				BCLog.e("BCTokenSharedPreferencesManager", "Failed to get ACCOUNTS from shared preferences!");
				cards = new LinkedList<>();
			}
		}

		return cards;
	}

	protected void clearFingerprint() {
		// The fingerprint IV is left in place; only the fingerprint bytes and the active flag are
		// removed.
		store.remove("KEY_FINGERPRINT");
		store.remove("KEY_FINGERPRINT_ACTIVE");
	}

	protected BCSdkState getSdkState() {
        BCSdkState currentSdkState = null;
        // A missing state reads as SDK_NEW; a stored name that matches no BCSdkState constant
        // makes valueOf throw IllegalArgumentException, which is not caught here.
        String currentSdkStateStr = store.getString("KEY_STATE", BCSdkState.SDK_NEW.name());
        if (currentSdkStateStr != null) {
            currentSdkState = BCSdkState.valueOf(currentSdkStateStr);
        }
        return currentSdkState;
	}

	protected void setAcceptedLegalVersion(int acceptedLegalVersion) {
		try {
			store.putInt("KEY_ACCEPTED_LEGAL_VERSION", acceptedLegalVersion);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put ACCEPTED LEGAL VERSION to shared preferences!");
		}
	}

	protected BCUiSdkConfig getUiSdkConfig() {
		String uiSdkConfigStr = store.getString(" KEY_UI_SDK_CONFIG", null);
		BCUiSdkConfig uiSdkConfig = null;
		try {
			uiSdkConfig = BCUiSdkConfig.Companion.fromJson(uiSdkConfigStr);
		} catch (Exception e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to get UI SDK CONFIG from shared preferences!");
		}
		return uiSdkConfig;
	}

	protected void setLegal(BCLegal legal) {
		try {
			// Only CryptoException is caught; a null legal throws NullPointerException from toJson
			// to the caller.
			store.putString("KEY_LEGAL", legal.toJson());
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put LEGAL to shared preferences!");
		}
	}

	protected void setSdkState(BCSdkState sdkState) {
		try {
			store.putString("KEY_STATE", sdkState.name());
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put STATE to shared preferences!");
		}
	}

	protected void setUiSdkConfig(BCUiSdkConfig uiSdkConfig) {
		try {
			// As with setLegal, a null config throws NullPointerException to the caller.
			store.putString(" KEY_UI_SDK_CONFIG", uiSdkConfig.toJson());
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put UI SDK CONFIG to shared preferences!");
		}
	}

	protected void setActiveUserId(String activeUserId) {
		try {
			store.putString("KEY_ACTIVE_USER_ID", activeUserId);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put ACITVE USER ID to shared preferences!");
		}
	}

	protected void setLoyaltyNotification(JSONObject loyaltyNotification) {
		try {
			store.putString("LOYALTY_NOTIFICATION", loyaltyNotification.toString());
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put loyalty notification to shared preferences!");
		}
	}

	protected void setExtendedCustomTextProvider(boolean enable) {
		try {
			store.putBoolean("ENABLE_EXTENDED_CUSTOM_TEXT_PROVIDER", enable);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put ENABLE EXTENDED CUSTOM TEXT PROVIDER to shared preferences!");
		}
	}

	protected void setNotificationId(byte[] code, long notificationId) {
		try {
			// Written under the given code; getNotificationId reads it back with the same code.
			store.putSecureLong(code, "KEY_NOTIFICATION_ID", notificationId);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put NOTIFICATION ID to shared preferences!");
		}
	}

	protected void setCertUuid(byte[] code, String certUuid) {
		try {
			store.putSecureString(code, "KEY_CERT_UUID", certUuid);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put CERT UUID to shared preferences!");
		}
	}

	protected void setCards(byte[] code, LinkedList<TokenRecord> cards) {
		try {
			// The whole list is serialized to one JSON array under KEY_CARDS, never KEY_ACCOUNTS,
			// so saving moves cards that were read from the older key onto the new one.
			store.putSecureString(code, "KEY_CARDS", BCTokenJsonUtil.toJsonArray(cards));
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put CARDS to shared preferences!");
		}
	}

	protected void setUseHeaderSignature(byte[] secret, boolean useHeaderSignature) {
		try {
			store.putSecureBoolean(secret, "KEY_USE_HEADER_SIGNATURE", useHeaderSignature);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put USE HEADER SIGNATURE to shared preferences!");
		}
	}

	protected boolean changeSecret(byte[] oldSecret, byte[] newSecret) {
		try {
			// A CryptoException here returns false before the PIN length is touched, so the stored
			// length still matches the old secret.
			store.changeSecret(oldSecret, newSecret, preferenceKeys);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Change secret failed.");
			return false;
		}
	    int newPinLength = newSecret.length;
		try {
			// Written only after the secret change succeeded; changing a 4-byte PIN to a 6-byte
			// one stores 6. A failure here is logged and the method still returns true.
			store.putInt("KEY_PIN_LENGTH", newPinLength);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put PIN LENGTH to shared preferences!");
		}
		return true;
	}

	protected void setNumOfFailedUnlocks(int numOfFailedUnlocks) {
		try {
			store.putInt("KEY_NUM_OF_FAILED_UNLOCKS", numOfFailedUnlocks);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put NUM OF FAILED UNLOCKS to shared preferences!");
		}
	}

	protected void setPrivatraId(String privatraId) {
		try {
			store.putString("KEY_PRIVATRA_ID", privatraId);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put PRIVATRA ID to shared preferences!");
		}
	}

	protected void setFingerprintActive(boolean fingerprintActive) {
		try {
			store.putBoolean("KEY_FINGERPRINT_ACTIVE", fingerprintActive);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put FINGERPRINT ACTIVE to shared preferences!");
		}
	}

	protected void setJwtToken(byte[] code, String jwtToken) {
		try {
			store.putSecureString(code, "KEY_JWT_TOKEN", jwtToken);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put JWT TOKEN to shared preferences!");
		}
	}

	protected void setSalt(byte[] secret, byte[] salt) {
		try {
			store.putSecureBytes(secret, "KEY_SALT", salt);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put SALT to shared preferences!");
		}
	}

	public void setCardPosition(int cardPosition) {
		try {
			store.putInt(" KEY_CARD_POS", cardPosition);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put CARD POSITION to shared preferences!");
		}
	}

	protected void setBottomSheetWebViewUrl(String bottomSheetWebViewUrl) {
		try {
			store.putString(" KEY_BOTTOM_SHEET_WEB_VIEW_URL", bottomSheetWebViewUrl);
		} catch (CryptoException e) {
			BCLog.e("BCTokenSharedPreferencesManager", "Failed to put BOTTOM SHEET WEB VIEW URL to shared preferences!");
		}
	}

	protected long getNotificationId(byte[] code) {
		// Falls back to 0 when nothing is stored under the code.
		return store.getSecureLong(code, "KEY_NOTIFICATION_ID", 0L);
	}

	protected String getActiveUserId() {
		return store.getString("KEY_ACTIVE_USER_ID", null);
	}

	protected String getPrivatraId() {
		return store.getString("KEY_PRIVATRA_ID", null);
	}

	protected byte[] getSalt(byte[] secret) {
		return store.getSecureBytes(secret, "KEY_SALT", null);
	}

	protected String getBottomSheetWebViewUrl() {
		return store.getString(" KEY_BOTTOM_SHEET_WEB_VIEW_URL", null);
	}

	protected String getSdkHost(byte[] secret) {
		return store.getSecureString(secret, "KEY_SDK_HOST", null);
	}

	public int getCardPosition() {
		return store.getInt(" KEY_CARD_POS", 0);
	}

	protected boolean getUseHeaderSignature(byte[] secret) {
		return store.getSecureBoolean(secret, "KEY_USE_HEADER_SIGNATURE", false);
	}

	protected byte[] getFingerprint() {
		return store.getBytes("KEY_FINGERPRINT", null);
	}

	protected byte[] getFingerprintIv() {
		return store.getBytes("KEY_FINGERPRINT_IV", null);
	}

	protected String getNewCardUrl() {
		return store.getString(" KEY_NEW_CARD_URL", null);
	}

	protected int getNumOfFailedUnlocks() {
		return store.getInt("KEY_NUM_OF_FAILED_UNLOCKS", 0);
	}

	protected int getPinLength() {
		// -1 means no PIN length has been stored yet, as before the first savePin.
		return store.getInt("KEY_PIN_LENGTH", -1);
	}

	protected String getPortalUrl() {
		return store.getString(" KEY_PORTAL_URL", null);
	}

	protected boolean hasOnboardedCards() {
		return store.getBoolean("KEY_HAS_ONBOARDED_CARDS", false);
	}

	protected boolean isExtendedCustomTextProviderEnabled() {
		return store.getBoolean("ENABLE_EXTENDED_CUSTOM_TEXT_PROVIDER", false);
	}

	protected boolean isFingerprintActive() {
		return store.getBoolean("KEY_FINGERPRINT_ACTIVE", false);
	}

	protected boolean isShowCardSettings() {
		// Unlike the other flags, card settings and the default card default to true until set
		// otherwise.
		return store.getBoolean(" KEY_SHOW_CARD_SETTINGS", true);
	}

	protected boolean isShowDefaultCard() {
		return store.getBoolean(" KEY_SHOW_DEFAULT_CARD", true);
	}

	/**
	 * Calls lock on the store, whereas flush calls reset and passes its CryptoException on to the
	 * caller.
	 */
	protected void clearAll() { store.lock(); }

	protected void flush() throws CryptoException {
		store.reset();
	}

	protected String getCertUuid(byte[] code) {
		return store.getSecureString(code, "KEY_CERT_UUID", null);
	}

	protected void clearLoyaltyNotification() {
		store.remove("LOYALTY_NOTIFICATION");
	}

	protected int getAcceptedLegalVersion() {
		// -1 means no legal version has been accepted yet.
		return store.getInt("KEY_ACCEPTED_LEGAL_VERSION", -1);
	}

	protected String getJwtToken(byte[] code) { return store.getSecureString(code, "KEY_JWT_TOKEN", null); }
}
