package at.privatra.sdk.core.network;

/**
 * Names the AndroidKeyStore entries of the client certificate and its private key for mutual TLS.
 */
public class BCRestRequestCertificateSpec {
    private final String clientCertificateAlias;
    private final String clientCertificatePrivateKeyAlias;

    public BCRestRequestCertificateSpec(String clientCertificateAlias, String clientCertificatePrivateKeyAlias) {
        this.clientCertificateAlias = clientCertificateAlias;
        this.clientCertificatePrivateKeyAlias = clientCertificatePrivateKeyAlias;
    }

    public String getClientCertificateAlias() {
        return clientCertificateAlias;
    }

    public String getClientCertificatePrivateKeyAlias() {
        return clientCertificatePrivateKeyAlias;
    }
}
