package at.privatra.sdk.token;

import kotlin.NoWhenBranchMatchedException;

/**
 * Security modes for adding padding of encryption.
 */
public enum BCSecurityMode {

    /**
     * Mode with RSA encryption on PKCS1Padding, and AES with
     * ECB and PKCS7Padding.
     */
    RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING,

    /**
     * Mode with RSA encryption on OAEPPadding, and AES with
     * CBC and PKCS7Padding.
     */
    RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING;

    /**
     * Get the RSA transformation method for the Cipher.
     */
    public final String getRSATransformation() {
        String transformation = null;

        switch (this) {
            case RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING:
                transformation = "RSA/ECB/PKCS1Padding";
                break;
            case RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING:
                transformation = "RSA/ECB/OAEPPadding";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return transformation;
    }

    /**
     * Get the AES transformation method for the Cipher.
     */
    public final String getAESTransformation() {
        String transformation = null;

        switch (this) {
            case RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING:
                transformation = "AES/ECB/PKCS7Padding";
                break;
            case RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING:
                transformation = "AES/CBC/PKCS7Padding";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return transformation;
    }
}
