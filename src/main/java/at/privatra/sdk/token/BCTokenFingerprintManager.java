/*
 * Keeps a byte blob encrypted under an AES/CBC/PKCS7 key in the Android keystore and releases it
 * after a successful biometric or fingerprint check. The constructor creates the key once and
 * prepares an encrypt-mode cipher. storeEncryptedData later encrypts the blob and saves the
 * cipher's IV, the ciphertext and an active flag in the token store. Either authenticate method
 * then shows a system prompt; on success, getEncryptedData reinitialises the cipher for decryption
 * with the stored IV and hands the plaintext to the registered FingerprintCallback. The callback,
 * the running prompt or signal, and the cancelled flag are shared by both flows, and
 * cancelAuthentication uses that flag to hide the error a cancellation triggers.
 */
package at.privatra.sdk.token;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

class BCTokenFingerprintManager {

    /**
     * Passed to BiometricPrompt, so its callbacks run on this single background thread rather than
     * on the main thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Non-null only while a FingerprintManager request is running; the error and success callbacks
     * and cancelAuthentication clear it.
     */
    @Nullable
    private CancellationSignal cancellationSignal;
    @Nullable
    private BiometricPrompt biometricPrompt;
    /**
     * Listener of the latest authenticate call; each new request replaces it, and nothing here
     * clears it.
     */
    @Nullable
    private FingerprintCallback callback;

    /**
     * Replaced by a fresh instance on every initCipher call, so storing or decrypting swaps out
     * the cipher a prompt was given.
     */
    private Cipher cipher;
    private KeyStore keyStore;

    private Context context;
    private BCTokenSharedPreferencesManager tokenStore;

    /**
     * Set by cancelAuthentication so the error callback that follows a deliberate cancel is not
     * passed on; each authenticate call resets it.
     */
    private boolean cancelled;

    /**
     * Without available biometrics no keystore work is done, and keyStore and cipher stay null.
     * Set-up failures, including the RuntimeExceptions from createKey and initCipher, are caught
     * and only logged, so construction does not fail on them.
     */
    protected BCTokenFingerprintManager(Context context, BCTokenSharedPreferencesManager tokenStore) throws BCTokenFingerprintException {

        this.context = context;
        this.tokenStore = tokenStore;

        if (this.isBiometricAvailable()) {

            try {
                this.keyStore = KeyStore.getInstance("AndroidKeyStore");
                this.createKey();
                // Prepared here because the authenticate methods wrap this encrypt-mode cipher in
                // their CryptoObject and skip prompting while cipher is null.
                this.initCipher(Cipher.ENCRYPT_MODE);
            } catch (Exception e) {
                Log.e("BCTokenFingerprint", "Failed to set up the fingerprint key and cipher." + e.getMessage());
                return;
            }
        }
    }

    /**
     * Encrypt mode lets the provider pick a random IV, which storeEncryptedData reads back;
     * decrypt mode needs the IV saved by that earlier call. Returns false only when the key was
     * permanently invalidated, which leaves the new cipher uninitialised, so a following doFinal
     * throws. Every other failure becomes a RuntimeException.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher(int opmode) {

        try {
            this.cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        try {
            // The AndroidKeyStore must be loaded before it can be queried; it takes no stream or
            // password, hence null.
            this.keyStore.load(null);
            SecretKey secretKey = (SecretKey)this.keyStore.getKey("at.privatra.sdk.token.BC_TOKEN_FINGERPRINT", null);

            if (opmode == Cipher.DECRYPT_MODE) {
                this.cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(this.tokenStore.getFingerprintIv()));
            } else {
                this.cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            }
            return true;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            // KeyPermanentlyInvalidatedException is a subclass of InvalidKeyException, so it
            // arrives through this catch.
            if (e instanceof KeyPermanentlyInvalidatedException) {
                return false;
            }

            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Generates a key under the fixed alias only if none exists, so repeated construction keeps
     * the same key and stored ciphertext stays decryptable. The block mode and padding must match
     * the transformation in initCipher, or cipher init rejects the key.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void createKey() {
        try {
            this.keyStore.load(null);

            if (this.keyStore.getKey("at.privatra.sdk.token.BC_TOKEN_FINGERPRINT", null) == null) {
                KeyGenerator keyGenerator;

                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder("at.privatra.sdk.token.BC_TOKEN_FINGERPRINT", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
            }
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException | CertificateException | IOException | KeyStoreException | UnrecoverableKeyException e) {
            throw new RuntimeException(e);
        }
    }

    // Decrypts the data stored for fingerprint unlock
    @Nullable
    private byte[] getEncryptedData() {
        // Stays null when the feature is inactive, biometrics are unavailable, nothing is stored,
        // or decryption throws; failures are logged, not rethrown.
        byte[] encrypted = null;
        if (this.isFingerprintEnabled() && this.isBiometricAvailable()) {
            byte[] fingerprintData = this.tokenStore.getFingerprint();
            if (fingerprintData != null) {
                try {
                    // The success handlers decrypt with this fresh cipher, so the cipher carried
                    // in the authentication result is not used.
                    this.initCipher(Cipher.DECRYPT_MODE);
                    encrypted = this.cipher.doFinal(fingerprintData);
                } catch (Exception e) {
                    Log.e("BCTokenFingerprint", "Failed to encrypt the data with the generated key." + e.getMessage());
                }
            }
        }

        return encrypted;
    }

    /**
     * Does nothing, and never calls back, unless the feature is active, biometrics are available
     * and a cipher exists. The prompt reference is dropped on success or error, so a later
     * cancelAuthentication leaves a finished prompt alone.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void authenticateWithBiometric(FragmentActivity activity, BCBiometricPromptInfo info, FingerprintCallback callback) {
        if (this.isFingerprintEnabled() && this.isBiometricAvailable() && this.cipher != null) {

            this.cancelled = false;
            this.callback = callback;

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(info.getTitle())
                    .setSubtitle(info.getSubTitle())
                    .setDescription(info.getDescription())
                    .setNegativeButtonText(info.getNegativeButtonText())
                    .setConfirmationRequired(false)
                    .build();

            biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    // For this code the prompt is cancelled and cancelled is set, so the check
                    // below does not call onError.
                    if (errorCode == 13) {
                        // negative button pressed, dismiss the prompt without reporting an error
                        BiometricPrompt prompt = biometricPrompt;
                        if (prompt != null) {
                            cancelled = true;
                            prompt.cancelAuthentication();
                        }
                    }

                    // Any error ends the prompt, so the reference is cleared before reporting.
                    biometricPrompt = null;
                    if (!cancelled) {
                        FingerprintCallback cb = BCTokenFingerprintManager.this.callback;
                        if (cb != null) {
                            cb.onError(new BCTokenFingerprintException(errorCode, errString.toString()));
                        }
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    FingerprintCallback cb = BCTokenFingerprintManager.this.callback;
                    if (cb != null) {
                        // A rejected biometric keeps the prompt open for another try; the client
                        // gets onFailed with a null message.
                        cb.onFailed(null);
                    }
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    biometricPrompt = null;
                    FingerprintCallback cb = BCTokenFingerprintManager.this.callback;
                    if (cb != null) {
                        // The argument is null if decryption failed.
                        cb.onAuthenticated(getEncryptedData());
                    }
                }
            });
            // The CryptoObject wraps the encrypt-mode cipher from construction or from the last
            // initCipher call.
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
        }
    }

    /**
     * Same flow as the biometric prompt, but through FingerprintManager with flags 0 and no
     * handler; cancellation goes through the CancellationSignal created here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void authenticateWithFingerprint(FingerprintCallback callback) {
        FingerprintManager fingerprintManager = this.context.getSystemService(FingerprintManager.class);
        if (this.isFingerprintEnabled() && this.isBiometricAvailable() && this.cipher != null
                && fingerprintManager != null) {
            this.cancellationSignal = new CancellationSignal();
            this.cancelled = false;
            this.callback = callback;
            fingerprintManager.authenticate(new FingerprintManager.CryptoObject(this.cipher), this.cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Clearing the signal means a later cancelAuthentication does not touch this
                    // finished request.
                    cancellationSignal = null;
                    if (!cancelled) {
                        FingerprintCallback cb = BCTokenFingerprintManager.this.callback;
                        if (cb != null) {
                            cb.onError(new BCTokenFingerprintException(errorCode, errString.toString()));
                        }
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    FingerprintCallback cb = BCTokenFingerprintManager.this.callback;
                    if (cb != null) {
                        cb.onFailed(null);
                    }
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    FingerprintCallback cb = BCTokenFingerprintManager.this.callback;
                    if (cb != null) {
                        // Help hints reach the client through onFailed with their text, while a
                        // plain mismatch passes null.
                        cb.onFailed(helpString.toString());
                    }
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    cancellationSignal = null;
                    FingerprintCallback cb = BCTokenFingerprintManager.this.callback;
                    if (cb != null) {
                        cb.onAuthenticated(getEncryptedData());
                    }
                }
            }, null);
        }
    }

    /**
     * Does nothing when biometrics are unavailable. Any encryption failure is logged and leads to
     * abort, which cancels a running prompt and clears the stored fingerprint data.
     */
    protected void storeEncryptedData(byte[] fingerprintData) {
        if (this.isBiometricAvailable()) {
            byte[] encrypted = null;
            try {
                this.initCipher(Cipher.ENCRYPT_MODE);
                // getEncryptedData needs exactly this IV to decrypt the ciphertext written below.
                this.tokenStore.setFingerprintIv(this.cipher.getIV());
                encrypted = this.cipher.doFinal(fingerprintData);
            } catch (Exception e) {
                Log.e("BCTokenFingerprint", "Failed to encrypt the data with the generated key." + e.getMessage());
            }

            if (encrypted != null) {
                this.tokenStore.setFingerprint(encrypted);
                this.tokenStore.setFingerprintActive(true);
            } else {
                this.abort();
            }
        }
    }

    /**
     * Always returns true.
     */
    protected boolean abort() {
        this.cancelAuthentication();
        this.tokenStore.clearFingerprint();
        return true;
    }

    /**
     * Handles whichever flow is running; setting cancelled before cancelling makes the resulting
     * error callback skip onError.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void cancelAuthentication() {
        if (this.cancellationSignal != null) {
            this.cancelled = true;
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
        }

        // Copied to a local because the prompt callbacks on the executor thread also set the field
        // to null.
        BiometricPrompt prompt = this.biometricPrompt;
        if (prompt != null) {
            this.cancelled = true;
            prompt.cancelAuthentication();
            this.biometricPrompt = null;
        }
    }

    protected boolean isFingerprintEnabled() {
        // Reads the persisted flag that storeEncryptedData sets to true.
        return this.tokenStore.isFingerprintActive();
    }

    protected boolean isBiometricAvailable() {
        return BiometricManager.from(context).canAuthenticate()
            == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * onAuthenticated receives the decrypted blob or null. onFailed receives null for a rejected
     * attempt and text for a help hint. onError wraps the framework error code and message.
     */
    public interface FingerprintCallback {
        void onAuthenticated(byte[] encrypted);
        void onError(BCTokenFingerprintException exception);
        void onFailed(@Nullable String message);
    }


}
