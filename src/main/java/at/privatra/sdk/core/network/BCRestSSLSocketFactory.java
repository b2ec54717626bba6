/*
 * Builds TLS socket factories and contexts for HTTPS calls, optionally presenting a client
 * certificate whose certificate and private key are read from the Android Keystore by the aliases
 * in a BCRestRequestCertificateSpec. createKeyManagers produces one key manager that offers only
 * that certificate; getSSLContext and getSSLSocketFactory feed its result into their TLS setup,
 * while getDefaultSSLSocketFactory passes no key managers. getSSLContext passes no trust managers,
 * so the installed default trust applies there, which getTrustManager also exposes.
 */
package at.privatra.sdk.core.network;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Helper class for setting up the SSL connection. It loads the mutual SSL certificate
 * and returns a pre-configured SSLSocketFactory.
 */
public class BCRestSSLSocketFactory {

    private KeyManager[] createKeyManagers(final BCRestRequestCertificateSpec spec) throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, IOException, CertificateException {
        // A null spec returns null, which getSSLContext hands to SSLContext.init as no client
        // keys.
        if (spec == null) {
            NetworkLogger.logDebug("BCRestSSLSocketFactory", "No client certificate set.");
            return null;
        } else {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded with null before lookups; no password is used,
            // which is why getKey also receives null.
            ks.load(null);
            final X509Certificate cert = (X509Certificate) ks.getCertificate(spec.getClientCertificateAlias());
            // Certificate and key are fetched once here and captured by the key manager below.
            final PrivateKey userKey = (PrivateKey) ks.getKey(spec.getClientCertificatePrivateKeyAlias(), null);
            javax.net.ssl.X509ExtendedKeyManager km = new X509ExtendedKeyManager() {
                @Override
                public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                    // Ignores the requested key types and issuers and answers with the spec's
                    // certificate alias.
                    return spec.getClientCertificateAlias();
                }

                @Override
                public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                    // Used for client authentication only, so server-side lookups return null.
                    return null;
                }

                @Override
                public X509Certificate[] getCertificateChain(String alias) {
                    // The chain holds only the leaf certificate; no intermediate certificates are
                    // sent.
                    return new X509Certificate[]{cert};
                }

                @Override
                public String[] getClientAliases(String keyType, Principal[] issuers) {
                    return new String[]{spec.getClientCertificateAlias()};
                }

                @Override
                public PrivateKey getPrivateKey(String s) {
                    // Matches against the certificate alias, not the private-key alias; any other
                    // alias is logged and gets null, while the key returned was loaded under the
                    // private-key alias.
                    if (s.compareTo(spec.getClientCertificateAlias()) == 0) {
                        return userKey;
                    } else {
                        NetworkLogger.logError("ContentValues", "Failed to load private key with alias " + s);
                        return null;
                    }
                }

                @Override
                public String[] getServerAliases(String keyType, Principal[] issuers) {
                    return null;
                }
            };
            NetworkLogger.logDebug("BCRestSSLSocketFactory", "Loaded client certificate.");
            return new KeyManager[]{km};
        }
    }

    /**
     * Create and init SSL Context with the given certificate.
     *
     * @param certificateSpec certificate collection to load
     * @return sslContext
     */
    public SSLContext getSSLContext(final BCRestRequestCertificateSpec certificateSpec) throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, IOException {
        // Fixes the protocol to TLSv1.2; null trust managers and random source make init use the
        // installed defaults.
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(
                this.createKeyManagers(certificateSpec),
                null,
                null);
        return context;
    }

    /**
     * Helper to get the default X509TrustManager
     */
    public X509TrustManager getTrustManager() throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // use the default key store
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if (trustManagers != null && trustManagers.length > 0) {
            // Only the first trust manager is returned, cast to X509TrustManager; an empty array
            // gives null.
            return (X509TrustManager) trustManagers[0];
        } else {
            return null;
        }
    }

    /**
     * Returns a socket factory without a client certificate
     */
    public SSLSocketFactory getDefaultSSLSocketFactory() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
        return new TlsSocketFactory(null, null, null);
    }

    /**
     * Returns a socket factory that presents the client certificate of the given spec
     *
     * @param certificateSpec certificate collection to load
     */
    public SSLSocketFactory getSSLSocketFactory(final BCRestRequestCertificateSpec certificateSpec) throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, IOException {
        // Each call reads the keystore again, because createKeyManagers runs anew for every
        // factory.
        return new TlsSocketFactory(
                this.createKeyManagers(certificateSpec), //LOAD CERT
                null,
                null
        );
    }

}
