// Stand-in for the payment service and the vending machines' REST service, which can't be had here.
// One HTTPS server (OkHttp's MockWebServer) on this machine's loopback address, TLS 1.2, with a certificate for
// that address signed by the stand-in's own CA. It wants (does not need) a client certificate: the payment
// service signs the SDK's CSR with that CA. The JVM trusts the CA through javax.net.ssl.trustStore: main("--trust")
// writes the CA and the trust store under target/standin (the pom does so before the tests run).
// The services (PaymentService, VendingService) answer the requests they know; every answer is computed.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandInServer implements AutoCloseable {

    /** A service of the stand-in: the answer to a request it knows, else null. */
    public interface Service {
        MockResponse serve(RecordedRequest request) throws Exception;
    }

    public static final File DIR = new File(System.getProperty("standin.dir", "target/standin"));
    private static final char[] PASSWORD = "standin".toCharArray();

    public final HeldCertificate ca;
    private final MockWebServer server = new MockWebServer();
    private final List<Service> services = new CopyOnWriteArrayList<>();

    private StandInServer(HeldCertificate ca) {
        this.ca = ca;
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static StandInServer start(int port) throws Exception {
        StandInServer s = new StandInServer(ca());
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HeldCertificate serverCertificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName(loopback.getHostAddress())
                .addSubjectAlternativeName("localhost")
                .signedBy(s.ca)
                .build();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                .heldCertificate(serverCertificate, s.ca.certificate())
                .addTrustedCertificate(s.ca.certificate())
                .build();
        SSLContext tls12 = SSLContext.getInstance("TLSv1.2");
        tls12.init(new javax.net.ssl.KeyManager[]{certificates.keyManager()},
                new javax.net.ssl.TrustManager[]{certificates.trustManager()}, null);
        s.server.useHttps(tls12.getSocketFactory(), false);
        s.server.requestClientAuth();
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    for (Service service : s.services) {
                        MockResponse response = service.serve(request);
                        if (response != null) return response;
                    }
                    return new MockResponse().setResponseCode(404).setBody("{\"error\":\"unknown path\"}");
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500).setBody("{\"error\":\"" + e + "\"}");
                }
            }
        });
        s.server.start(loopback, port);
        return s;
    }

    public void add(Service service) {
        services.add(service);
    }

    /** host:port as the SDK's staging endpoint override takes it */
    public String hostAndPort() {
        return server.getHostName() + ":" + server.getPort();
    }

    @Override
    public void close() throws Exception {
        try {
            server.shutdown();
        } catch (java.io.IOException e) {
            // a connection still in its handshake when a test ends: the server is stopped all the same
        }
    }

    /** The stand-in's CA, made once under DIR with the trust store that names it. */
    static synchronized HeldCertificate ca() throws Exception {
        File caFile = new File(DIR, "ca.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (!caFile.exists()) {
            HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("stand-in CA").build();
            DIR.mkdirs();
            store.load(null, null);
            store.setKeyEntry("ca", ca.keyPair().getPrivate(), PASSWORD, new Certificate[]{ca.certificate()});
            try (FileOutputStream out = new FileOutputStream(caFile)) { store.store(out, PASSWORD); }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("ca", ca.certificate());
            try (FileOutputStream out = new FileOutputStream(new File(DIR, "truststore.p12"))) { trust.store(out, PASSWORD); }
        }
        try (FileInputStream in = new FileInputStream(caFile)) { store.load(in, PASSWORD); }
        X509Certificate certificate = (X509Certificate) store.getCertificate("ca");
        PrivateKey key = (PrivateKey) store.getKey("ca", PASSWORD);
        return new HeldCertificate(new java.security.KeyPair(certificate.getPublicKey(), key), certificate);
    }

    /** With --trust: writes the CA and trust store only. Else runs the stand-in until killed. */
    public static void main(String[] args) throws Exception {
        ca();
        if (args.length > 0 && args[0].equals("--trust")) return;
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        s.add(new PaymentService(s));
        s.add(new VendingService());
        System.out.println("stand-in listening on " + s.hostAndPort() + " (trust store " + new File(DIR, "truststore.p12") + ")");
        Thread.currentThread().join();
    }
}
