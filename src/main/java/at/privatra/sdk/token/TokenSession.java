/*
 * Holds the SDK session state in memory and mirrors most of it into
 * BCTokenSharedPreferencesManager. Most setters write to storage and cache the value. Getters read
 * storage only when the cache holds its not-loaded marker: null, a negative number, or for some
 * flags a particular boolean. Values kept under the session key can be read or written only after
 * setKey or rotateKey has put a key in memory; until then ensureUnlocked throws
 * BCTokenSDKLockedException. Pending requests, pending callbacks and tags live only in memory, and
 * clearFields, reset and resetSession drop them together with the key.
 */
package at.privatra.sdk.token;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Manages and holds the token session information.
 */
class TokenSession {
	/**
	 * Null means locked: methods that call ensureUnlocked fail until setKey or rotateKey stores a
	 * key, and the encrypted storage calls receive this key.
	 */
	private byte[] sessionKey;
	private String tokenState;
	private BCSdkState sdkState;
	private byte[] randomSeed;
	private String secret;
	/**
	 * counter, pinLength, retryLimit and attemptCount use negative values to mean not yet loaded
	 * from storage.
	 */
	private long counter;
	private int pinLength;
	private int retryLimit;
	private String deviceName;
	private String accountId;
	/**
	 * Both pending maps are keyed by notification id and exist only in memory.
	 */
	private HashMap<Long, TokenInfo> pendingRequests;
	private HashMap<Long, BCNotification> pendingCallbacks;
	private String locale;
	private String countryCode;
	private String host;
	private List<String> tags;
	private BCUnlockType unlockType;
	private BCTokenSharedPreferencesManager storage;
	private KeyManager keyManager;
	private boolean enabled;
	private boolean autoLock;
	private BCUiSdkConfig uiConfig;
	private BCLegal legal;
	private int attemptCount;
	private BCTokenFingerprintManager fingerprintManager;
	private String password;
	private boolean pinEnabled;

	/**
	 * Builds the key manager and the fingerprint manager on the same preferences, then starts
	 * locked with every cache empty.
	 */
	protected TokenSession(Context context, BCTokenSharedPreferencesManager prefsManager)
			throws BCTokenFingerprintException {
		this.storage = prefsManager;
		this.keyManager = new KeyManager(prefsManager);
		this.fingerprintManager = new BCTokenFingerprintManager(context, this.storage);
		clearFields();
	}

	/**
	 * Resets every cache to its not-loaded marker so the getters reread storage, replaces the
	 * pending maps with empty ones and drops the session key. autoLock and pinEnabled restart as
	 * true and enabled as false, because their getters consult storage only from those values.
	 */
	private void clearFields() {
		this.sessionKey = null;
		this.tokenState = null;
		this.sdkState = null;
		this.randomSeed = null;
		this.secret = null;
		this.counter = -1;
		this.pinLength = -1;
		this.retryLimit = -1;
		this.deviceName = null;
		this.accountId = null;
		this.pendingRequests = new HashMap<>();
		this.pendingCallbacks = new HashMap<>();
		this.locale = null;
		this.countryCode = null;
		this.host = null;
		this.tags = null;
		this.unlockType = BCUnlockType.BCUnlockTypeUnknown;
		this.autoLock = true;
		this.pinEnabled = true;
		this.uiConfig = null;
		this.legal = null;
		this.attemptCount = -1;
		this.password = null;
		this.enabled = false;
	}

	protected void setAccountId(String cid) {
		this.storage.setActiveUserId(cid);
		this.accountId = cid;
	}

	protected void setAutoLock(boolean autoLock) {
		this.autoLock = autoLock;
		this.storage.setShowDefaultCard(autoLock);
	}

	protected String getHost() {
		if (host == null) {
			this.host = storage.getBottomSheetWebViewUrl();
		}
		return host;
	}

	protected void setDeviceName(String deviceName) {
		this.storage.setPrivatraId(deviceName);
		this.deviceName = deviceName;
	}

	/**
	 * Requires an unlocked session because the flag is stored under the session key.
	 */
	protected void setEnabled(boolean enabled) throws BCTokenException {
		this.ensureUnlocked();
		this.enabled = enabled;
		this.storage.setUseHeaderSignature(sessionKey, enabled);
	}

	protected void setHost(String host) {
		this.storage.setBottomSheetWebViewUrl(host);
		this.host = host;
	}

	protected String getPassword() throws BCTokenException {
		this.ensureUnlocked();
		if (password == null) {
			this.password = this.storage.getCertUuid(sessionKey);
		}
		return password;
	}

	protected void setPassword(String password) throws BCTokenException {
		this.ensureUnlocked();
		this.storage.setCertUuid(sessionKey, password);
		this.password = password;
	}

	protected void setSecret(String secret) throws BCTokenException {
		ensureUnlocked();
		this.storage.setJwtToken(sessionKey, secret);
		this.secret = secret;
	}

	protected String getSecret() throws BCTokenException {
		ensureUnlocked();
		if (this.secret == null) {
			this.secret = this.storage.getJwtToken(sessionKey);
		}
		return this.secret;
	}

	protected void setCountryCode(String countryCode) {
		this.storage.setNewCardUrl(countryCode);
		this.countryCode = countryCode;
	}

	@Nullable
	protected BCLegal getLegal() {
		if (legal == null)
			legal = this.storage.getLegal();
		return legal;
	}

	protected void setLocale(String locale) {
		this.storage.setPortalUrl(locale);
		this.locale = locale;
	}

	protected String getCountryCode() {
		if (countryCode == null) {
			this.countryCode = this.storage.getNewCardUrl();
		}
		return countryCode;
	}

	protected void setTokenState(String tokenState) throws BCTokenException {
		this.ensureUnlocked();
		this.storage.setSdkHost(sessionKey, tokenState);
		this.tokenState = tokenState;
	}

	/**
	 * A negative cache means not loaded; the value is then read with the session key and cached.
	 */
	protected long getCounter() throws BCTokenException {
		this.ensureUnlocked();
		if (this.counter < 0) {
			this.counter = this.storage.getNotificationId(sessionKey);
		}
		return this.counter;
	}

	protected int getPinLength() {
		if (this.pinLength < 0) {
			this.pinLength = this.storage.getNumOfFailedUnlocks();
		}
		return this.pinLength;
	}

	protected int getRetryLimit() {
		if (this.retryLimit < 0) {
			this.retryLimit = this.storage.getPinLength();
		}
		return this.retryLimit;
	}

	protected String getLocale() {
		if (locale == null) {
			this.locale = this.storage.getPortalUrl();
		}
		return locale;
	}

	protected String getTokenState() throws BCTokenException {
		this.ensureUnlocked();
		if (this.tokenState == null) {
			this.tokenState = this.storage.getSdkHost(this.sessionKey);
		}
		return this.tokenState;
	}

	/**
	 * Returns SHA-256 over the stored seed followed by the session key, loading the seed from
	 * storage on first use. Returns null when no seed is stored.
	 */
	protected byte[] getSeedHash()
			throws BCTokenException, UnsupportedEncodingException, NoSuchAlgorithmException {
		this.ensureUnlocked();
		byte[] sessionKey = this.sessionKey;
		this.ensureUnlocked();
		byte[] result = null;
		if (this.randomSeed == null) {
			this.randomSeed = this.storage.getSalt(this.sessionKey);
		}
		if (this.randomSeed != null) {
			MessageDigest digest;
			digest = MessageDigest.getInstance("SHA-256");
			digest.reset();
			digest.update(this.randomSeed);
			result = digest.digest(sessionKey);
		}
		return result;
	}

	protected BCSdkState getSdkState() {
		if (sdkState == null)
			sdkState = this.storage.getSdkState();
		return sdkState;
	}

	protected BCUiSdkConfig getUiConfig() {
		if (uiConfig == null)
			uiConfig = this.storage.getUiSdkConfig();
		return uiConfig;
	}

	public BCUnlockType getUnlockType() {
		return unlockType;
	}

	/**
	 * Throws BCTokenSDKLockedException when no session key is held.
	 */
	protected void ensureUnlocked() throws BCTokenException {
		boolean hasSessionKey = (this.sessionKey != null);
		if (!hasSessionKey) {
			throw new BCTokenSDKLockedException();
		}
	}

	protected boolean isFingerprintAvailable() {
		return storage.isExtendedCustomTextProviderEnabled();
	}

	/**
	 * Returns null and leaves the map unchanged when the id has no entry.
	 */
	protected TokenInfo removePendingRequest(long notificationId) {
		TokenInfo info = null;
		info = this.pendingRequests.get(notificationId);
		if (info != null) {
			this.pendingRequests.remove(notificationId);
		}
		return info;
	}

	/**
	 * Storage is read only while the cache is true. Once storage gives false, later calls return
	 * false without checking storage until setPinEnabled or clearFields resets the cache.
	 * isAutoLock follows the same rule.
	 */
	protected boolean isPinEnabled() {
		if (this.pinEnabled) {
			this.pinEnabled = this.storage.isShowCardSettings();
		}
		return this.pinEnabled;
	}

	protected boolean isAutoLock() {
		if (this.autoLock) {
			this.autoLock = this.storage.isShowDefaultCard();
		}
		return this.autoLock;
	}

	protected void setAttemptCount(int value) {
		this.storage.setAcceptedLegalVersion(value);
		this.attemptCount = value;
	}

	protected boolean hasKey() {
		return this.sessionKey != null;
	}

	protected void putPendingRequest(long notificationId, TokenInfo tokenInfo) {
		this.pendingRequests.put(notificationId, tokenInfo);
	}

	/**
	 * Follows the opposite rule: storage is reread on every call while the cache is false, and a
	 * true value is kept once seen.
	 */
	protected boolean isEnabled() throws BCTokenException {
		this.ensureUnlocked();
		if (!this.enabled) {
			this.enabled = this.storage.getUseHeaderSignature(this.sessionKey);
		}
		return this.enabled;
	}

	protected void putPendingCallback(long notificationId, BCNotification callback) {
		this.pendingCallbacks.put(notificationId, callback);
	}

	/**
	 * Unlike resetSession, this always cancels fingerprint authentication. Both methods wipe
	 * memory, the key manager and all storage.
	 */
	protected boolean reset() {
		this.clearFields();
		this.keyManager.clear();
		this.storage.clearAll();
		this.fingerprintManager.cancelAuthentication();
		return true;
	}

	protected void setLegal(BCLegal legal) {
		this.storage.setLegal(legal);
		this.legal = legal;
	}

	protected void setSdkState(BCSdkState value) {
		this.storage.setSdkState(value);
		this.sdkState = value;
	}

	protected void setUiConfig(BCUiSdkConfig uiSdtConfig) {
		this.storage.setUiSdkConfig(uiSdtConfig);
		this.uiConfig = uiSdtConfig;
	}

	/**
	 * Tags exist only in memory, allow duplicates and are cleared by setKey and clearFields.
	 */
	protected void addTag(String tag) {
		if (this.tags == null) {
			this.tags = new ArrayList<>();
		}
		this.tags.add(tag);
	}

	protected void storeJson(JSONObject json) {
		this.storage.setLoyaltyNotification(json);
	}

	/**
	 * keepRootCertificate decides only whether fingerprint authentication is cancelled; storage is
	 * cleared either way.
	 */
	protected boolean resetSession(boolean keepRootCertificate) {
		this.clearFields();
		this.keyManager.clear();
		this.storage.clearAll();
		if (!keepRootCertificate) {
			this.fingerprintManager.cancelAuthentication();
		}
		return true;
	}

	/**
	 * The key is accepted only if storage validates it. It is then held in memory and in the key
	 * manager, the fingerprint manager stores it or aborts depending on saveToFp, and the tags are
	 * cleared. A rejected key changes nothing and returns false.
	 */
	protected boolean setKey(byte[] key, boolean saveToFp) {
		boolean wasValid = this.storage.validateSecret(key);
		if (wasValid) {
			this.sessionKey = key;
			this.keyManager.setKey(key);
			if (saveToFp) {
				this.fingerprintManager.storeEncryptedData(key);
			} else {
				this.fingerprintManager.abort();
			}
			this.tags = null;
		}
		return wasValid;
	}

	/**
	 * Storage moves its secret from the current key to newKey. Only on success does the session
	 * switch keys and save the seed under the new key; on failure the old key stays in place.
	 */
	protected boolean rotateKey(byte[] newKey, boolean saveToFp, byte[] seed)
			throws BCTokenException {
		boolean res = this.storage.changeSecret(sessionKey, newKey);
		if (res) {
			this.sessionKey = newKey;
			this.keyManager.setKey(newKey);
			if (saveToFp) {
				this.fingerprintManager.storeEncryptedData(newKey);
			} else {
				this.fingerprintManager.abort();
			}
			this.ensureUnlocked();
			this.storage.setSalt(sessionKey, seed);
			this.randomSeed = seed;
		}
		return res;
	}

	/**
	 * Draws 16 random bytes as the new seed, stores them under the session key and returns their
	 * hash through getSeedHash.
	 */
	protected byte[] generateSeed(BCRandomMode bcRandomMode)
			throws BCTokenException, UnsupportedEncodingException, NoSuchAlgorithmException {
		this.ensureUnlocked();
		BCTokenSecurePRNG.initialize();
		BCTokenSecurePRNG.LinuxPRNGSecureRandom random = new BCTokenSecurePRNG.LinuxPRNGSecureRandom(bcRandomMode);
		byte[] salt = new byte[16];
		random.engineNextBytes(salt);
		this.ensureUnlocked();
		this.storage.setSalt(sessionKey, salt);
		this.randomSeed = salt;
		return this.getSeedHash();
	}

	/**
	 * A cached zero or negative value is reread from storage, so a zero is never kept in memory
	 * between calls.
	 */
	protected int getAttemptCount() {
		if (this.attemptCount <= 0) {
			this.attemptCount = this.storage.getAcceptedLegalVersion();
		}
		return this.attemptCount;
	}

	protected BCNotification removePendingCallback(long notificationId) {
		BCNotification info = null;
		info = this.pendingCallbacks.get(notificationId);
		if (info != null) {
			this.pendingCallbacks.remove(notificationId);
		}
		return info;
	}

	protected void setPinLength(int value) {
		this.storage.setNumOfFailedUnlocks(value);
		this.pinLength = value;
	}

	/**
	 * Matches tags by compareTo equality and returns false when no tag was ever added.
	 */
	protected boolean hasTag(String tag) {
		boolean result = false;
		if (this.tags == null) {
			return result;
		}
		for (String currentTag : this.tags) {
			if (currentTag.compareTo(tag) == 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	protected String getAccountId() {
		if (this.accountId == null) {
			this.accountId = this.storage.getActiveUserId();
		}
		return this.accountId;
	}

	/**
	 * The counter only moves up: with a cached 5, a value of 3 is ignored, while 7 is stored and
	 * cached.
	 */
	protected void updateCounter(long value) throws BCTokenException {
		this.ensureUnlocked();
		if (value > this.getCounter()) {
			this.storage.setNotificationId(sessionKey, value);
			this.counter = value;
		}
	}

	/**
	 * Removes only the first matching tag, so a tag added twice needs two calls to remove.
	 */
	protected void removeTag(String tag) {
		if (this.tags == null) {
			return;
		}
		String tagToRemove = null;
		for (String currentTag : this.tags) {
			if (currentTag.compareTo(tag) == 0) {
				tagToRemove = currentTag;
				break;
			}
		}
		if (tagToRemove != null) {
			this.tags.remove(tagToRemove);
		}

	}

	protected void setPinEnabled(boolean value) {
		this.storage.setShowCardSettings(value);
		this.pinEnabled = value;
	}

	protected String getDeviceName() {
		if (deviceName == null) {
			this.deviceName = this.storage.getPrivatraId();
		}
		return this.deviceName;
	}

	public KeyManager getKeyManager() {
		return keyManager;
	}

	protected BCTokenFingerprintManager getFingerprintManager() {
		return fingerprintManager;
	}

	protected void storeFlag(boolean isConfigured) {
		this.storage.setExtendedCustomTextProvider(isConfigured);
	}

	public void setUnlockType(BCUnlockType unlockType) {
		this.unlockType = unlockType;
	}

}
