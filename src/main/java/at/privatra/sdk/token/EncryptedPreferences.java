/*
 * Stores typed values in Android SharedPreferences as AES ciphertext whose key is kept wrapped by
 * the RSA public key of a KeyStoreManager. The plain get/put methods use a master key unwrapped
 * without a secret, while the get/putSecure methods use a session key unwrapped with a caller
 * secret, checked first against an encrypted unlock token. On first construction a random AES key
 * is wrapped and stored together with a random IV, and every entry is encrypted with that one
 * stored IV. Unwrapped keys are cached in fields until lock or reset, and changeSecret and rekey
 * re-encrypt the other stored entries.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class EncryptedPreferences {
	private SharedPreferences prefs;
	/**
	 * Cipher mode handed to AesCrypto for every entry; rekey switches it to
	 * RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING.
	 */
	private BCSecurityMode securityMode;
	private BCRandomMode randomMode;
	private KeyStoreManager rsaKeys;
	/**
	 * Key unwrapped without a secret, loaded lazily by writeEncrypted and readEncrypted.
	 */
	private SecretKeySpec masterKey;
	/**
	 * Key unwrapped with the caller's secret, loaded lazily by readSecret and encryptAndStore;
	 * verifySecret clears it whenever it has to check a secret anew.
	 */
	private SecretKeySpec sessionKey;
	/**
	 * Key derived from the new secret while changeSecret rewrites entries; it becomes sessionKey
	 * once the loop finishes.
	 */
	private SecretKeySpec pendingKey;
	/**
	 * Cached copy of the IV stored under KEY_CRYPTO_IV; null until getIv or generateIv fills it.
	 */
	private byte[] iv = null;
	/**
	 * Set by a successful verifySecret; together with unlockedSecret it lets repeated calls with
	 * the same secret bytes skip decrypting the unlock token.
	 */
	private boolean unlocked;
	private byte[] unlockedSecret;

	protected EncryptedPreferences(Context context, String prefName, KeyStoreManager keyStoreManager, BCSecurityMode securityMode, BCRandomMode randomMode) throws CryptoException {
        this.rsaKeys = keyStoreManager;
        this.prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        this.securityMode = securityMode;
        this.randomMode = randomMode;

        // Creates a wrapped AES key and an IV only when no wrapped key is stored yet; any failure
        // surfaces as CryptoException.
        try {
            ensureInitialized();
        } catch(Exception ex) {
            throw new CryptoException("Failed to initialize Crypto.", ex);
        }
		
	}

	/**
	 * Drops the cached keys, wipes every stored entry including the unlock token, then builds a
	 * fresh wrapped key and IV, so earlier data cannot be read afterwards.
	 */
	protected void reset() throws CryptoException {
		lock();
		this.prefs.edit().clear().apply();
		try {
			ensureInitialized();
        } catch(Exception ex) {
            throw new CryptoException("Failed to initialize Crypto.", ex);
        }
	}

	protected void rekey(final byte[] secret, final List<String> exceptionList) throws InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, BadPaddingException, CryptoException, TokenSdkException {
		// A new IV is generated and stored before the loop, and the fixed key-encryption mode is
		// used for every rewritten entry.
		generateIv();
		BCSecurityMode keyEncryptionMode = BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING;
		// One random AES key is wrapped once; unwrapping it without and with the secret yields the
		// new master and session keys.
		String encryptedKey = encryptRandomKey(keyEncryptionMode);
		byte[] encryptedKeyBytes = Base64.decode(encryptedKey, Base64.DEFAULT);
		SecretKeySpec newMasterKey = AesCrypto.unwrapKey(rsaKeys, encryptedKeyBytes, null, keyEncryptionMode);
		SecretKeySpec newSessionKey = AesCrypto.unwrapKey(rsaKeys, encryptedKeyBytes, secret, keyEncryptionMode);

		// All rewrites go into one editor applied at the end, so reads inside the loop still see
		// the old ciphertexts and the old wrapped key.
		SharedPreferences.Editor editor = prefs.edit();
		Set<String> keys = prefs.getAll().keySet();
		for (String key : keys) {
			if (key.compareTo(KEY_ENCRYPTED_KEY) != 0 && key.compareTo(KEY_CRYPTO_IV) != 0) {
				String entry;
				// Listed keys are read with the old master key and written with the new one; all
				// others, KEY_UNLOCK_TOKEN included unless listed, move to the new session key.
				if (exceptionList.contains(key))
					entry = AesCrypto.encrypt(newMasterKey, readEncrypted(key), keyEncryptionMode, getIv());
				else
					entry = AesCrypto.encrypt(newSessionKey, readSecret(secret, key), keyEncryptionMode, getIv());
				editor.putString(key, entry);
			}
		}
		// store the new encrypted key last
		editor.putString(KEY_ENCRYPTED_KEY, encryptedKey);
		editor.apply();
		// Fields switch only after apply, so later calls use the new mode and keys.
		securityMode = keyEncryptionMode;
		masterKey = newMasterKey;
		sessionKey = newSessionKey;
		pendingKey = null;
	}

	/**
	 * Clears the flag and cached keys; the IV and unlockedSecret stay, but the next verifySecret
	 * decrypts the unlock token again because unlocked is false.
	 */
	protected void lock() {
		unlocked = false;
		sessionKey = null;
		pendingKey = null;
		masterKey = null;
	}

	protected boolean verifySecret(final byte[] secret) throws CryptoException {
		// Compares array contents, so an equal copy of the unlocked secret passes without
		// decryption.
		if (unlocked && Arrays.equals(secret, unlockedSecret))
			return true;
		//check if secret is correct - or throw exception if not; the session key is derived from this secret
		sessionKey = null;
		// readSecret skips verification for KEY_UNLOCK_TOKEN, so this does not recurse, and
		// getSecureString turns any decryption failure into null, so a wrong secret ends in the
		// exception below. The method returns true or throws, never false.
		String unlockToken = getSecureString(secret, "KEY_UNLOCK_TOKEN", null);
		if (unlockToken == null || unlockToken.compareTo("PRIVATRA_SDK_SHARED_PREFERENCES") != 0) {
			unlocked = false;
			throw new CryptoException("Shared preferences are locked - wrong secret!");
		}
		unlocked = true;
		// Keeps the caller's array reference itself for the fast path above.
		unlockedSecret = secret;
		return true;
	}

	protected boolean changeSecret(byte[] currentSecret, final byte[] newSecret, final String[] exceptionKeys) throws CryptoException {
		// Throws CryptoException when currentSecret does not open the unlock token.
		verifySecret(currentSecret);// check currentSecret
		try {
			Set<String> keys = prefs.getAll().keySet();
			for (String key : keys) {
				//if key is not "KEY_ENCRYPTED_KEY", "KEY_UNLOCK_TOKEN" or "KEY_CRYPTO_IV" and not in the exceptionsList save the encrypted value with the new secret
				if (key.compareTo(KEY_ENCRYPTED_KEY) != 0 && key.compareTo("KEY_UNLOCK_TOKEN") != 0 && key.compareTo(KEY_CRYPTO_IV) != 0) {
					boolean onExceptionList = false;
					// Linear search; listed entries keep their current encryption untouched.
					for (String exceptionKey : exceptionKeys) {
						if (exceptionKey.compareTo(key) == 0) {
							onExceptionList = true;
							break;
						}
					}
					// Each entry is decrypted with the current session key and rewritten with
					// asPending true, which derives pendingKey from newSecret without verifying
					// it, since newSecret has no unlock token yet.
					if (!onExceptionList) {
						//decrypt value with current secret
						byte[] secureValue = (byte[]) readSecret(currentSecret, key);
						//store value encrypted with new secret
						encryptAndStore(newSecret, key, secureValue, true);
					}
				}
			}
		} catch (Exception ex) {
			throw new CryptoException("Failed to change secret for stored shared preferences.", ex);
		}
		// replace secret if everything was ok
		sessionKey = pendingKey;
		// If no entry was rewritten, pendingKey was null and sessionKey is now null, so
		// putSecureString derives it from newSecret; that call skips verification because the key
		// is KEY_UNLOCK_TOKEN.
		pendingKey = null;
		//add the UNLOCK_TOKEN at last
		putSecureString(newSecret, "KEY_UNLOCK_TOKEN", "PRIVATRA_SDK_SHARED_PREFERENCES");

		return true;
	}

	//used to store a unlock token to test the secret for validity also used to check if secret already exists for the current user
	protected void initUnlockToken(final byte[] secret) throws BCTokenException, CryptoException {
		// Fails with BCTokenSDKLockedException rather than replace an existing token; storing
		// works without verification because encryptAndStore exempts this key.
		if(prefs.contains("KEY_UNLOCK_TOKEN"))
			throw new BCTokenSDKLockedException();
		putSecureString(secret, "KEY_UNLOCK_TOKEN", "PRIVATRA_SDK_SHARED_PREFERENCES");
	}

	protected int getInt(final String key, int defaultValue) {
		try {
		   // Any exception is logged and yields defaultValue; the bytes are read as the 4-byte
		   // big-endian layout putInt writes.
		   return ByteBuffer.wrap((byte[]) readEncrypted(key)).getInt();
		} catch (Exception e) {
			BCLog.e("BCTokenSharedPreferences", "Failed to getInt " + key + " from shared preferences!");
		}

		return defaultValue;
	}

	protected void putInt(final String key, final int value) throws CryptoException {
		try {
			// Big-endian, matching ByteBuffer's default order: 258 becomes 00 00 01 02.
			byte[] result = new byte[]{
					(byte) (value >>> 24),
					(byte) (value >>> 16),
					(byte) (value >>> 8),
					(byte) value};
			writeEncrypted(key, result);
		} catch (Exception e) {
			throw new CryptoException("Failed to putInt " + key + " to shared preferences!", e);
		}
	}

	protected long getSecureLong(final byte[] secret, final String key, long defaultValue) {
		try {
			// The secret must pass verifySecret; otherwise the exception is caught and
			// defaultValue returned.
			return ByteBuffer.wrap((byte[]) readSecret(secret, key)).getLong();
		} catch (Exception e) {
			BCLog.e("BCTokenSharedPreferences", "Failed to getLong " + key + " from shared preferences!");
		}

		return defaultValue;
	}

	protected void putSecureLong(final byte[] secret, final String key, final long value) throws CryptoException {
		try {
			// Eight bytes, most significant first, read back by getSecureLong through
			// ByteBuffer.getLong.
			byte[] result = new byte[]{
					(byte) (value >>> 56),
					(byte) (value >>> 48),
					(byte) (value >>> 40),
					(byte) (value >>> 32),
					(byte) (value >>> 24),
					(byte) (value >>> 16),
					(byte) (value >>> 8),
					(byte) value};
			// asPending false: the secret is verified first and the value is encrypted with
			// sessionKey.
			encryptAndStore(secret, key, result, false);
		} catch (Exception e) {
			throw new CryptoException("Failed to putLong " + key + " to shared preferences!", e);
		}
	}

	protected String getString(final String key, String defaultValue) {
		try {
			byte[] decrypted = (byte[])readEncrypted(key);
			return new String(decrypted, StandardCharsets.UTF_8);
		}catch (Exception e) {
			BCLog.e("BCTokenSharedPreferences", "Failed to getString " + key + " from shared preferences!");
		}

		return defaultValue;
	}

	protected void putString(final String key, final String value) throws CryptoException {
		try{
			// A null value throws here inside the try and surfaces as CryptoException.
			byte[] valueInBytes = value.getBytes(StandardCharsets.UTF_8);
			writeEncrypted(key, valueInBytes);
		} catch (Exception e) {
			throw new CryptoException("Failed to putString " + key + " to shared preferences!", e);
		}
	}

	protected String getSecureString(final byte[] secret, final String key, String defaultValue) {
		try {
			byte[] decrypted = (byte[])readSecret(secret, key);
			return new String(decrypted, StandardCharsets.UTF_8);
		}catch (Exception e) {
			BCLog.e("BCTokenSharedPreferences", "Failed to getString " + key + " from shared preferences!");
		}

		return defaultValue;
	}

	protected void putSecureString(final byte[] secret, final String key, final String value) throws CryptoException {
		try{
			byte[] valueInBytes = value.getBytes(StandardCharsets.UTF_8);
			encryptAndStore(secret, key, valueInBytes, false);
		} catch (Exception e) {
			throw new CryptoException("Failed to putString " + key + " to shared preferences!", e);
		}
	}

	protected boolean getBoolean(final String key, boolean defaultValue) {
		try {
			byte[] decrypted = (byte[])readEncrypted(key);
			// Any non-zero first byte counts as true; an empty decryption result throws an index
			// error, which is caught and yields defaultValue.
			return decrypted[0] != (byte)0;
		} catch (Exception e) {
			BCLog.e("BCTokenSharedPreferences", "Failed to getBoolean " + key + " from shared preferences!");
		}
		return defaultValue;
	}

	protected void putBoolean(final String key, final boolean value) throws CryptoException {
		try {
			// Stored as a single byte, 1 or 0, and read back by the first-byte test of getBoolean.
			byte[] valueInBytes = new byte[]{(byte) (value ? 1 : 0)};
			writeEncrypted(key, valueInBytes);
		} catch (Exception e) {
			throw new CryptoException("Failed to putBoolean " + key + " to shared preferences!", e);
		}
	}

	protected boolean getSecureBoolean(final byte[] secret, final String key, boolean defaultValue) {
		try {
			byte[] decrypted = (byte[])readSecret(secret, key);
			return decrypted[0] != (byte)0;
		} catch (Exception e) {
			BCLog.e("BCTokenSharedPreferences", "Failed to getBoolean " + key + " from shared preferences!");
		}
		return defaultValue;
	}

	protected void putSecureBoolean(final byte[] secret, final String key, final boolean value) throws CryptoException {
		try {
			byte[] valueInBytes = new byte[]{(byte) (value ? 1 : 0)};
			encryptAndStore(secret, key, valueInBytes, false);
		} catch (Exception e) {
			throw new CryptoException("Failed to putBoolean " + key + " to shared preferences!", e);
		}
	}

	protected byte[] getBytes(final String key, byte[] defaultValue) {
		try {
			return (byte[])readEncrypted(key);
		}catch (Exception ex) {
			BCLog.e("BCTokenSharedPreferences", "Failed to getString " + key + " from shared preferences!");
		}
		return defaultValue;
	}

	protected void putBytes(final String key, final byte[] value) throws CryptoException {
		try{
			writeEncrypted(key, value);
		} catch (Exception e) {
			throw new CryptoException("Failed to putBytes " + key + " to shared preferences!", e);
		}
	}

	protected byte[] getSecureBytes(final byte[] secret, final String key, byte[] defaultValue) {
		try {
			return (byte[])readSecret(secret, key);
		}catch (Exception ex) {
			BCLog.e("BCTokenSharedPreferences", "Failed to getString " + key + " from shared preferences!");
		}
		return defaultValue;
	}

	protected void putSecureBytes(final byte[] secret, final String key, final byte[] value) throws CryptoException {
		try{
			encryptAndStore(secret, key, value, false);
		} catch (Exception e) {
			throw new CryptoException("Failed to putBytes " + key + " to shared preferences!", e);
		}
	}

	protected void remove(final String key) {
		// Removes the entry whatever key protects it; apply updates memory at once and writes to
		// disk in the background.
		prefs.edit().remove(key).apply();
	}

	private void writeEncrypted(String key, byte[] value) throws NoSuchPaddingException, CryptoException, NoSuchAlgorithmException, TokenSdkException, InvalidKeyException, IOException, BadPaddingException, NoSuchProviderException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
		// Unwrapped only on first use, from the stored wrapped key without a secret.
		if (masterKey == null) {
			masterKey = loadMasterKey(null);
		}
		// Uses the one stored IV shared by all entries; the string from AesCrypto is stored under
		// the key as is.
		String encryptedKey = AesCrypto.encrypt(masterKey, value, securityMode, getIv());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, encryptedKey);
		editor.apply();
	}
	private byte[] readEncrypted(String key) throws TokenSdkException, CryptoException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, NoSuchPaddingException, InvalidKeyException, IOException, BadPaddingException, IllegalBlockSizeException {
		// An absent key yields null here, which is passed on to AesCrypto.decrypt.
		String stored = prefs.getString(key, null);
		if (masterKey == null) {
			masterKey = loadMasterKey(null);
		}
		return AesCrypto.decrypt(masterKey, stored, securityMode, getIv());
	}
	private void encryptAndStore(final byte[] secret, String key, byte[] value, boolean asPending) throws TokenSdkException, CryptoException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException, BadPaddingException, NoSuchProviderException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
		// Plain stores verify the secret except for the unlock token, which must be writable
		// before any secret exists; pending stores skip verification because their secret is the
		// new one.
		if (!asPending && key.compareTo("KEY_UNLOCK_TOKEN") != 0)
			verifySecret(secret);
		String encryptedKey;
		if (asPending) {
			if (pendingKey == null)
				pendingKey = loadMasterKey(secret);
			encryptedKey = AesCrypto.encrypt(pendingKey, value, securityMode, getIv());
		} else {
			if (sessionKey == null)
				sessionKey = loadMasterKey(secret);
			encryptedKey = AesCrypto.encrypt(sessionKey, value, securityMode, getIv());
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, encryptedKey);
		editor.apply();
	}
	private byte[] readSecret(final byte[] secret, final String key) throws TokenSdkException, CryptoException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, NoSuchPaddingException, InvalidKeyException, IOException, BadPaddingException, IllegalBlockSizeException {
		// KEY_UNLOCK_TOKEN is always readable
		if (key.compareTo("KEY_UNLOCK_TOKEN") != 0 )
			verifySecret(secret);
		// An existing sessionKey is reused; verifySecret nulls it whenever it checks a secret
		// afresh, so the next lines then derive it from this secret.
		String stored = prefs.getString(key, null);
		if (sessionKey == null) {
			sessionKey = loadMasterKey(secret);
		}
		return AesCrypto.decrypt(sessionKey, stored, securityMode, getIv());
	}
	private byte[] getIv() {
		// Loaded once and cached; returns null while no IV is stored, and that null is passed
		// straight to AesCrypto.
		if(iv == null) {
			String ivInBase64 = prefs.getString(KEY_CRYPTO_IV, null);
			if (ivInBase64 == null)
				return null;
			iv = Base64.decode(ivInBase64,android.util.Base64.DEFAULT);
		}
		return iv;
	}
	private void ensureInitialized() throws TokenSdkException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException, CryptoException {
		// generate an AES key if none is stored yet
		String encryptedKeyBase64 = prefs.getString(KEY_ENCRYPTED_KEY, null);
		// Only a missing wrapped key triggers setup; the IV is generated after the key is stored,
		// and an existing key keeps the stored IV.
		if (encryptedKeyBase64 == null) {
			encryptedKeyBase64 = encryptRandomKey(this.securityMode);

			// store master encrypted key
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(KEY_ENCRYPTED_KEY, encryptedKeyBase64);
			editor.apply();
			generateIv();
		}
	}
	private SecretKeySpec loadMasterKey(final byte[] secret) throws TokenSdkException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException, CryptoException {
		// unwrap the stored AES key
		String encryptedKeyBase64 = prefs.getString(KEY_ENCRYPTED_KEY, null);
		// The master key (secret null) and the session and pending keys (secret set) all come from
		// this one wrapped key, so without it nothing can be decrypted.
		if (encryptedKeyBase64 == null) {
			throw new CryptoException("Crypto not initialized!");
		}
		byte[] encryptedKey = Base64.decode(encryptedKeyBase64,android.util.Base64.DEFAULT);
		return AesCrypto.unwrapKey(rsaKeys, encryptedKey, secret, securityMode);
	}
	private void generateIv() throws CryptoException {
		try {
			// A fresh random 16-byte IV replaces both the cached and the stored one; any failure
			// is reported without its cause.
			BCTokenSecurePRNG.initialize(); // makes sure BCTokenSecurePRNG is initialized
			BCTokenSecurePRNG.LinuxPRNGSecureRandom srand = new BCTokenSecurePRNG.LinuxPRNGSecureRandom(randomMode);
			byte[] ivBytes = new byte[16];
			srand.engineNextBytes(ivBytes);
			this.iv = ivBytes;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(KEY_CRYPTO_IV, Base64.encodeToString(ivBytes, android.util.Base64.DEFAULT));
			editor.apply();
		} catch (Exception e) {
			throw new  CryptoException("Crypto not initialized!");
		}
	}
	private String encryptRandomKey(BCSecurityMode mode) throws NoSuchPaddingException, NoSuchAlgorithmException, TokenSdkException, InvalidKeyException, IOException {
		// create a secure random generator
		BCTokenSecurePRNG.initialize(); // makes sure BCTokenSecurePRNG is initialized
		BCTokenSecurePRNG.LinuxPRNGSecureRandom srand = new BCTokenSecurePRNG.LinuxPRNGSecureRandom(this.randomMode);

		// generate a 128-bit AES key
		byte[] clearKeyBytes = new byte[16];
		// The clear key exists only in this local array; only its RSA ciphertext leaves the
		// method.
		srand.engineNextBytes(clearKeyBytes);

		// encrypt using RSA
		KeyStoreManager keystore = this.rsaKeys;
		RSAPublicKey publicKey = (RSAPublicKey) keystore.getPublicKey();
		Cipher rsaCipher;
		rsaCipher = Cipher.getInstance(mode.getRSATransformation());
		rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		CipherOutputStream cipherStream = new CipherOutputStream(byteStream, rsaCipher);
		cipherStream.write(clearKeyBytes);
		// Closing the stream runs the cipher's final step, which produces the ciphertext, so close
		// must come before toByteArray.
		cipherStream.close();

		return Base64.encodeToString(byteStream.toByteArray(),android.util.Base64.DEFAULT);
	}

	/**
	 * Bookkeeping entries that the rekey and changeSecret loops skip; changeSecret also skips
	 * KEY_UNLOCK_TOKEN.
	 */
	private static final String KEY_ENCRYPTED_KEY = "KEY_ENCRYPTED_KEY";
	private static final String KEY_CRYPTO_IV = "KEY_CRYPTO_IV";
}
