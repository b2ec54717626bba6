package at.privatra.sdk.core.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Wrapper for SSLSocketFactory to force TLSv1.2.
 */
class TlsSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    /**
     * Create a new TlsSocketFactory a.k.a. SSLSocketFactory from SSLContext with TLSv1.2 protocol.
     *
     * @param keyManagers         Key managers for SSL connection.
     * @param trustManagers       Not used; the default trust managers are applied.
     * @param secureRandom        Not used; the default secure random is applied.
     * @throws NoSuchAlgorithmException Exception in case of unsupported encryption algorithms.
     * @throws KeyManagementException   Exception in case of unsupported key management.
     */
    public TlsSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers,
                            SecureRandom secureRandom)
        throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keyManagers, null, null);
        delegate = context.getSocketFactory();
    }

    private Socket enableTls12(Socket socket) {
        if (null != socket && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTls12(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
        throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        throw new IOException("NOT SUPPORTED");
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                               int localPort) throws IOException {
        throw new IOException("NOT SUPPORTED");
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
