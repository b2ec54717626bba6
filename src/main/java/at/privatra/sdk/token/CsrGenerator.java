package at.privatra.sdk.token;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

/**
 * Generates a CSR (Certificate Signing Request) with the given params
 * {@link KeyStoreManager}
 */
class CsrGenerator {

    /**
     * Pool for the random common-name prefix. It has no comma, plus, equals or quote characters,
     * which X500Principal would treat as separators.
     */
    private static final char[] CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456879@$%^&*()!{}[]"
            .toCharArray();

    /**
     * Generates a PEM encoded certificate signing request for the key pair of the given keyStoreManager.
     * The subject is taken from the signed certificate if one exists, otherwise a common name of
     * random characters followed by a UUID is used.
     *
     * @param keyStoreManager keyStoreManager used for generating a certificate
     * @return certificate signing request
     * @throws TokenSdkException if the keys could not be loaded
     * @throws OperatorCreationException if the content signer could not be created
     * @throws java.io.IOException if the request could not be encoded
     */
    public static String generateCsr(KeyStoreManager keyStoreManager)
            throws TokenSdkException, OperatorCreationException, IOException {

        String uuid = UUID.randomUUID().toString();

        // CN=<random characters><UUID>, 64 characters in total
        String zeroFilledRandomNumber;
        // 64 minus 3 for "CN=" minus 36 for the UUID leaves 25 random characters, so the full
        // string has 64 characters.
        int numberLength = 64 - 3 - uuid.length();
        SecureRandom secureRandom = new SecureRandom();
        Random random = new Random();
        char[] randomChars = new char[numberLength];
        for (int i = 0; i < numberLength; i++) {
            // The generator is reseeded from SecureRandom every 10 characters, at positions 0, 10
            // and 20.
            if (i % 10 == 0) {
                random.setSeed(secureRandom.nextLong());
            }
            randomChars[i] = CHARACTERS[random.nextInt(CHARACTERS.length)];
        }
        zeroFilledRandomNumber = new String(randomChars);

        String commonName = "CN=" + zeroFilledRandomNumber + uuid;

        X500Principal subject = new X500Principal(commonName);

        // use the subject of the signed certificate if one exists, otherwise keep the generated one
        try {
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);

                // If a signed certificate exists, its subject replaces the generated one. A
                // missing entry fails on the null certificate and keeps the random subject.
                X509Certificate certKeyPublic = (X509Certificate) ks.getCertificate("at.privatra.sdk.token.BC_TOKEN_X-SIGNED");
                subject = (X500Principal) certKeyPublic.getSubjectDN();
            } catch (Exception e) {
                throw new TokenSdkException("Token SDK: Failed to get subject DN.", e);
            }
        } catch (Exception e) {
        }
        // getPublicKey may generate a new pair when the certificate is missing, so it must run
        // before getPrivateKey to sign with the matching key.
        PublicKey publicKey = keyStoreManager.getPublicKey();

        PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);
        // The algorithm must match the key type and use a digest allowed when the key was
        // generated; SHA-256 is allowed for both.
        String sigAlg = keyStoreManager.isEcKey() ? "SHA256withECDSA" : "SHA256withRSA";
        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(sigAlg);
        PrivateKey privateKey = keyStoreManager.getPrivateKey();
        ContentSigner signer = csBuilder.build(privateKey);
        PKCS10CertificationRequest csr = requestBuilder.build(signer);

        PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
        Writer writer = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
        pemWriter.writeObject(pemObject);
        // Closing the PEM writer flushes it into the StringWriter. Reading the text before the
        // close could return it incomplete.
        pemWriter.close();
        writer.close();
        String base64 = writer.toString();
        BCLog.d("BCTokenHttpsCertificateUtil", "CSR base64: " + base64);
        return base64;
    }
}
