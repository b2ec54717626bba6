// Stand-in for the device's key store (the JCA provider "AndroidKeyStore"), which Robolectric and the JVM lack.
// An in-memory KeyStore; RSA and EC KeyPairGenerators that take android.security.keystore.KeyGenParameterSpec and
// leave the private key under its alias with a self-signed certificate (subject, serial and dates from the spec);
// an AES KeyGenerator that leaves a secret key under its alias. Keys are ordinary software keys of the JVM's
// providers. install() registers a fresh, empty store (the tests and the example call it before the SDK starts).
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreStandIn extends Provider {

    /**
     * Entries live only in this process's memory and vanish when it ends or when install runs
     * again, whereas the device's key store keeps them across app restarts.
     */
    private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();
    private static final Map<String, Date> CREATED = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "stand-in for the device key store");
        service("KeyStore", "AndroidKeyStore", Store::new);
        service("KeyPairGenerator", "RSA", () -> new PairGenerator("RSA"));
        service("KeyPairGenerator", "EC", () -> new PairGenerator("EC"));
        service("KeyGenerator", "AES", AesGenerator::new);
    }

    /** Registers the provider with an empty store, replacing one registered before. */
    public static void install() {
        ENTRIES.clear();
        CREATED.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private void service(String type, String algorithm, Supplier<Object> spi) {
        putService(new Service(this, type, algorithm, AndroidKeyStoreStandIn.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return spi.get();
            }
        });
    }

    private static void put(String alias, KeyStore.Entry entry) {
        ENTRIES.put(alias, entry);
        CREATED.put(alias, new Date());
    }

    private static KeyGenParameterSpec spec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("AndroidKeyStore takes a KeyGenParameterSpec");
        }
        return (KeyGenParameterSpec) params;
    }

    static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) entry).getCertificate();
            if (entry instanceof KeyStore.TrustedCertificateEntry) return ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return CREATED.get(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            put(alias, key instanceof PrivateKey ? new KeyStore.PrivateKeyEntry((PrivateKey) key, chain)
                    : new KeyStore.SecretKeyEntry((SecretKey) key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("AndroidKeyStore takes no encoded keys");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            put(alias, new KeyStore.TrustedCertificateEntry(cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
            CREATED.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.get(alias) instanceof KeyStore.PrivateKeyEntry || ENTRIES.get(alias) instanceof KeyStore.SecretKeyEntry;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return ENTRIES.get(alias) instanceof KeyStore.TrustedCertificateEntry;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (String alias : ENTRIES.keySet()) {
                if (cert.equals(engineGetCertificate(alias))) return alias;
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore is not written to a stream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    static final class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        PairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore takes a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                if (spec.getAlgorithmParameterSpec() != null) {
                    generator.initialize(spec.getAlgorithmParameterSpec());
                } else if (spec.getKeySize() > 0) {
                    generator.initialize(spec.getKeySize());
                }
                // The pair comes from the JVM's own provider, so the private key's getEncoded
                // yields its bytes and the spec's purposes, digests, paddings and user
                // authentication are never enforced, unlike the device key store, whose keys give
                // null from getEncoded and refuse uses the spec does not allow.
                KeyPair pair = generator.generateKeyPair();
                X500Name subject = X500Name.getInstance(spec.getCertificateSubject().getEncoded());
                BigInteger serial = spec.getCertificateSerialNumber();
                X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(subject, serial, spec.getCertificateNotBefore(),
                                spec.getCertificateNotAfter(), subject, pair.getPublic())
                                .build(new JcaContentSignerBuilder(algorithm.equals("EC") ? "SHA256withECDSA" : "SHA256withRSA")
                                        .build(pair.getPrivate())));
                // The chain holds just the self-signed certificate and the spec's attestation
                // challenge is ignored, where the device key store would return an attestation
                // chain instead.
                put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{certificate}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("Failed to generate the key pair " + spec.getKeystoreAlias(), e);
            }
        }
    }

    static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore takes a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(params);
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore takes a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() > 0 ? spec.getKeySize() / 8 : 16];
            random.nextBytes(bytes);
            // A plain SecretKeySpec, so getEncoded gives the key bytes and the spec's block modes,
            // paddings and purposes go unchecked, unlike a device key store key, which gives null
            // and rejects uses outside its spec.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
            return key;
        }
    }
}
