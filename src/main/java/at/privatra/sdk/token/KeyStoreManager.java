package at.privatra.sdk.token;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

/**
 * This class is used by the {@link BCTokenManagerImpl} to manage keys based on the following specifications:
 * <ul>
 * <li><a href="https://developer.android.com/training/articles/keystore.html">Android Keystore Specification</a></li>
 * </ul>
 * Once a client has been initialized into the Token SDK, the KeyStoreManager provides access to the Token SDK's certificate.
 */
class KeyStoreManager {
    private final String alias; // the alias is a key that is used to manage your client's entry in the Android Keystore
    // e.g., the alias can be a client's name
    private Context context;
    /**
     * Set only when this instance generates a pair. For a pair that already existed it stays
     * false, and isEcKey reads the certificate instead.
     */
    private boolean usesEc;


    /**
     * Creates an instance of {@link KeyStoreManager}. The alias is a key that is used to manage your client's entry
     * in the Android Keystore (e.g., alias can be a client's name)
     *
     * @param context the android context, presumably from the activity
     * @param alias   the client alias used by the Token SDK
     * @param useEc   if set true EC will be used instead of RSA
     * @throws TokenSdkException if we can not generate a keypair
     */
    protected KeyStoreManager(Context context, final String alias, boolean useEc) throws TokenSdkException {
        this.context = context;
        this.alias = alias;
        // An existing pair under the alias is reused. A new one is generated only when none
        // exists.
        ensureKeyPair(context, alias, false, useEc);
    }

    /**
     * Generate a new keypair if no keypair exists yet or parameter forceKeyGen is set to true.
     *
     * @param context     the android context, presumably from the activity
     * @param alias       the client alias used by the Token SDK
     * @param forceKeyGen Set to true to replace an existing keypair
     * @param useEc       if set true EC will be used instead of RSA
     * @throws TokenSdkException if the key store could not be initialized or the keypair could not be generated
     */
    private void ensureKeyPair(Context context, final String alias, boolean forceKeyGen, boolean useEc) throws TokenSdkException {
        try {
            if (forceKeyGen || !keyExists(alias)) {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                ks.deleteEntry(alias);
                generateKeyPair(context, useEc);
                // Generation is confirmed by checking the alias again, because keyExists turns any
                // keystore error into false.
                if (keyExists(alias)) {
                    usesEc = useEc;
                } else {
                    throw new TokenSdkException("Token SDK: Failed to generate new key pair.");
                }
                BCLog.d("BCTokenSecureKeyStore", "Token SDK: Generated new key pair.");
            }
        } catch (Exception e) {
            // The "failed to generate" exception above is also caught here, so callers see this
            // message with that one as the cause.
            throw new TokenSdkException("Token SDK: Failed to initialize key store.", e);
        }
    }

    /**
     * Generate a new client keypair in the Android KeyStore.
     *
     * @param context the android context, presumably from the activity
     * @param useEc   if set true EC will be used instead of RSA
     * @throws NoSuchProviderException            if requested provider is not available.
     * @throws NoSuchAlgorithmException           if requested algorithm is not available.
     * @throws InvalidAlgorithmParameterException if parameter set is not valid
     * @throws InvalidKeyException                if given key is not valid
     * @throws SignatureException                 if the signature is not valid
     */
    private void generateKeyPair(Context context, boolean useEc) throws
            NoSuchProviderException,
            NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            SignatureException {
        // RSA is the default; the EC branch replaces this generator.
        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The self-signed certificate is valid from now until 30 years from now.
        end.add(Calendar.YEAR, 30);
        // The serial comes from the alias hash, so the same alias always gives the same serial.
        BigInteger serial = BigInteger.valueOf(Math.abs(alias.hashCode()));

        X500Principal principal = new X500Principal("CN=" + alias);
        KeyGenParameterSpec.Builder builder;

        if (useEc) {
            kpGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            // EC keys may only sign and verify, so they cannot be used for the RSA key unwrapping
            // in AesCrypto.unwrapKey.
            builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY);
            builder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_NONE,
                            KeyProperties.DIGEST_SHA256,
                            KeyProperties.DIGEST_SHA512)
                    .setKeySize(256);
        } else {
            // The RSA key serves decryption (ECB with PKCS1 or OAEP) and signing. The SHA-256
            // digest and PKCS1 signature padding must stay allowed for the SHA256withRSA CSR
            // signature.
            builder = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT |
                            KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY);
            builder.setAlgorithmParameterSpec(
                    new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1,
                            KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setDigests(KeyProperties.DIGEST_SHA1,
                            KeyProperties.DIGEST_SHA256,
                            KeyProperties.DIGEST_SHA512,
                            KeyProperties.DIGEST_NONE)
                    .setKeySize(2048);
        }
        builder.setCertificateSubject(principal)
                .setCertificateSerialNumber(serial)
                .setCertificateNotBefore(start.getTime())
                .setCertificateNotAfter(end.getTime());

        kpGenerator.initialize(builder.build());

        // The keystore stores the pair under alias, so the returned pair is not needed.
        kpGenerator.generateKeyPair();
    }

    /**
     * Returns if the encryption key exists in the keystore.
     *
     * @param keyAlias the alias of the key that should be checked
     * @return True if the key exists and be used.
     */
    protected static boolean keyExists(String keyAlias) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Any keystore failure counts as "no key", which makes ensureKeyPair generate a new
            // pair.
            return ks.containsAlias(keyAlias);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return the client's secure private key (note: will not reveal details if on secure hardware or not)
     * @throws TokenSdkException if the key could not be loaded
     */
    protected PrivateKey getPrivateKey() throws TokenSdkException {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // KeyStore.getKey returns null when no key exists under alias.
            return (PrivateKey) ks.getKey(alias, null);
        } catch (Exception e) {
            throw new TokenSdkException("Token SDK: Failed to get private key.", e);
        }
    }

    /**
     * update the server certificate
     *
     * @param alias            of the certificate
     * @param certificate      the server certificate
     * @param previousCertInput The old certificate, may be null
     * @throws TokenSdkException if the certificate could not be loaded
     */
    protected void setServerCertificates(String alias, InputStream certificate, InputStream previousCertInput) throws TokenSdkException {
        Certificate cert = null;
        Certificate oldCert = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            try {
                cert = cf.generateCertificate(certificate);
                BCLog.d("BCTokenSecureKeyStore", "Token SDK: " + alias + "=" + ((X509Certificate) cert).getSubjectDN());
                if (previousCertInput != null) {
                    oldCert = cf.generateCertificate(previousCertInput);
                    BCLog.d("BCTokenSecureKeyStore", "Token SDK: " + alias + "-Old" + "=" + ((X509Certificate) oldCert).getSubjectDN());
                }
            } finally {
                // Both streams are closed here even when parsing fails, so this method owns them
                // once called.
                certificate.close();
                if (previousCertInput != null) {
                    previousCertInput.close();
                }
            }
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Overwrites any entry under alias. The previous certificate goes under alias +
            // "-Old". Without a previous input, an existing "-Old" entry is left unchanged.
            ks.setCertificateEntry(alias, cert);
            if (oldCert != null) {
                ks.setCertificateEntry(alias + "-Old", oldCert);
            }
            BCLog.d("BCTokenSecureKeyStore", "Token SDK: Refreshed server certificates.");

        } catch (Exception e) {
            throw new TokenSdkException("Token SDK: Failed to set server certificate.", e);
        }
    }

    /**
     * store the given client certificate
     *
     * @param alias            of the certificate
     * @param masterCertificate the certificate as UTF-8 text
     * @throws TokenSdkException if the certificate could not be loaded
     */
    protected void setClientCertificate(String alias, String masterCertificate) throws TokenSdkException {
        Certificate cert = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The text is encoded as UTF-8 before X.509 parsing.
            InputStream certificateStream = new ByteArrayInputStream(masterCertificate.getBytes(StandardCharsets.UTF_8));
            cert = cf.generateCertificate(certificateStream);
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.setCertificateEntry(alias, cert);
            BCLog.d("BCTokenSecureKeyStore", "Token SDK: Set new client certificate.");
        } catch (Exception e) {
            throw new TokenSdkException("Token SDK: Failed to set client certificate.", e);
        }
    }

    /**
     * Generates a new keypair if no certificate exists for the alias.
     *
     * @return the client's secure public key (note: will not reveal details if on secure hardware or not)
     * @throws TokenSdkException if the certificate could not be loaded
     */
    protected PublicKey getPublicKey() throws TokenSdkException {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Certificate certificate = ks.getCertificate(alias);
            // A missing certificate forces a new pair using usesEc, which is false unless this
            // instance generated an EC pair. The public key then differs from the one used before.
            if (certificate == null) {
                ensureKeyPair(context, alias, true, usesEc);
                return ks.getCertificate(alias).getPublicKey();
            }
            return certificate.getPublicKey();
        } catch (Exception e) {
            throw new TokenSdkException("Token SDK: Failed to get public key.", e);
        }
    }

    /**
     * @return whether the public or private key for the client is a ec key or not
     */
    protected boolean isEcKey() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Certificate certificate = ks.getCertificate(alias);
            // Decides by the self-signed certificate's signature algorithm: a name like
            // SHA256withECDSA contains "EC", SHA256withRSA does not. Any failure, including a
            // missing certificate, falls back to usesEc.
            return ((X509Certificate) certificate).getSigAlgName().contains("EC");

        } catch (Exception e) {
            return usesEc;
        }
    }
}
