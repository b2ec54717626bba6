package at.privatra.sdk.token;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper class to encrypt and decrypt Strings with AES.
 */
class AesCrypto {

    /**
     * Decrypt the Base64 Encoded data that has been encrypted with AES.
     *
     * @param encryptionKey to use
     * @param data          Base64 encoded data
     * @param mode          security mode to use
     * @param iv            used in case of {@link BCSecurityMode#RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING} mode.
     * @return the decrypted bytes of the data
     * @throws NoSuchPaddingException             if the padding scheme is not available
     * @throws NoSuchAlgorithmException           if transformation is not available in this provider
     * @throws NoSuchProviderException            if provider is not available
     * @throws InvalidKeyException                if the key is invalid
     * @throws BadPaddingException                if the data has wrong padding when decrypting
     * @throws IllegalBlockSizeException          if the block size is wrong when decrypting
     * @throws InvalidAlgorithmParameterException if algorithm parameters are invalid
     */
    protected static byte[] decrypt(SecretKeySpec encryptionKey, String data, BCSecurityMode mode, byte[] iv)
            throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        // The input is Base64 text as produced by encrypt; text that is not valid Base64 makes
        // Base64.decode throw IllegalArgumentException, which is not among the declared
        // exceptions.
        byte[] dataBytes = Base64.decode(data, Base64.NO_WRAP);

        Cipher cipher = Cipher.getInstance(mode.getAESTransformation());
        // Only the CBC mode takes an IV, and it must be the same IV used for encryption. Other
        // modes initialise without one, so iv is ignored there and may be null.
        if (mode == BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING) {
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey);
        }

        // doFinal checks the padding, so a wrong key or IV usually ends in BadPaddingException
        // rather than in wrong plaintext.
        return cipher.doFinal(dataBytes);
    }

    /**
     * Decrypt encryption key that has been encrypted with RSA.
     *
     * @param keyStoreManager Key Store Manager containing the private key
     * @param encryptedKey    the encrypted key
     * @param mode            security mode to use
     * @param entropy         if not null, the key is derived as the SHA-256 hash of the decrypted key bytes and the entropy
     * @return the decrypted key
     * @throws NoSuchPaddingException   if the padding scheme is not available
     * @throws NoSuchAlgorithmException if transformation is not available in this provider
     * @throws TokenSdkException        if the private key could not be loaded
     * @throws InvalidKeyException      if the private key is invalid
     * @throws IOException              if input/output processing throws exception
     */
    protected static SecretKeySpec unwrapKey(KeyStoreManager keyStoreManager, byte[] encryptedKey, byte[] entropy, BCSecurityMode mode) throws NoSuchPaddingException, NoSuchAlgorithmException, TokenSdkException, InvalidKeyException, IOException {
        // The RSA transformation must match the one used to wrap the key, and the keystore key
        // must allow that padding.
        Cipher cipher = Cipher.getInstance(mode.getRSATransformation());
        cipher.init(Cipher.DECRYPT_MODE, keyStoreManager.getPrivateKey());

        // The output length is only known once the stream ends, so the bytes are collected one at
        // a time and then copied into an array.
        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encryptedKey), cipher);
        ArrayList<Byte> selectedKeyBytes = new ArrayList<Byte>();

        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            selectedKeyBytes.add((byte) nextByte);
        }

        byte[] keyBytes = new byte[selectedKeyBytes.size()];

        for (int i = 0; i < keyBytes.length; i++) {
            keyBytes[i] = selectedKeyBytes.get(i);
        }

        // With entropy, the AES key is SHA-256 over the unwrapped bytes followed by the entropy,
        // so it is always 32 bytes (AES-256). Without entropy, the unwrapped bytes are the key as
        // they are, so their length must be 16, 24 or 32 for the cipher to accept it.
        if (entropy != null) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            digest.update(keyBytes);

            return new SecretKeySpec(digest.digest(entropy), "AES");
        }

        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Encrypt the data with AES using the provided encryption key.
     *
     * @param encryptionKey to use
     * @param data          bytes to encrypt
     * @param mode          security mode to use
     * @param iv            used in case of {@link BCSecurityMode#RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING} mode.
     * @return the Base64 encoded encrypted data
     * @throws NoSuchPaddingException             if the padding scheme is not available
     * @throws NoSuchAlgorithmException           if transformation is not available in this provider
     * @throws NoSuchProviderException            if provider is not available
     * @throws InvalidKeyException                if the key is invalid
     * @throws BadPaddingException                if the data has wrong padding
     * @throws IllegalBlockSizeException          if the block size is wrong
     * @throws InvalidAlgorithmParameterException if algorithm parameters are invalid
     */
    protected static String encrypt(SecretKeySpec encryptionKey, byte[] data, BCSecurityMode mode, byte[] iv) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {

        // For the CBC mode the caller supplies the IV and must keep it for decrypt; other modes
        // ignore iv.
        Cipher cipher = Cipher.getInstance(mode.getAESTransformation());
        if (mode == BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING) {
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
        }

        // NO_WRAP gives a single line without line breaks, matching the decode in decrypt.
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
