/*
 * Reruns every CommTcpTest case over TLS by overriding the server, the accepted-socket step and
 * the channel factory. The server's certificate and the certificate the client trusts come from
 * tls.pem blocks chosen by served and trusted. The two extra tests change those indexes before
 * connecting.
 */
package com.pax.commonlib.comm;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The CommTcp tests over TLS, plus a server whose certificate was not handed in. */
public class CommSSLTcpTest extends CommTcpTest {

    /**
     * PEM blocks: the server's key, its certificate for 127.0.0.1, another certificate, a
     * certificate of the server's key that names no host.
     */
    String[] pem;
    int served = 2;
    int trusted = 2;

    byte[] der(int block) {
        // Takes the base64 text up to the first dash of the END line; the MIME decoder skips the
        // line breaks inside it.
        return Base64.getMimeDecoder().decode(pem[block].substring(0, pem[block].indexOf('-')));
    }

    @Override
    ServerSocket newServer() throws Exception {
        // Splitting on BEGIN lines leaves index 0 as the text before the first block, so the
        // blocks listed above start at index 1.
        pem = new String(getClass().getResourceAsStream("tls.pem").readAllBytes()).split("-----BEGIN [A-Z ]+-----");
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der(served)));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der(1))),
                new char[0], new Certificate[] {cert});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the platform defaults; the server
        // only needs to present its key and certificate.
        context.init(keyManagers.getKeyManagers(), null, null);
        return context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /**
     * Forcing the handshake in the accept thread runs TLS as soon as the client connects; a
     * handshake failure completes peer exceptionally.
     */
    @Override
    Socket accepted(Socket socket) throws Exception {
        ((SSLSocket) socket).startHandshake();
        return socket;
    }

    @Override
    IComm newComm(int port) throws Exception {
        return new CommSSLTcp(RuntimeEnvironment.getApplication(), new ByteArrayInputStream(der(trusted)),
                "127.0.0.1", port, 1000, 500);
    }

    @Test
    public void untrustedServerFails() throws Exception {
        // Trusting another certificate, connect still returns, and the failure shows at the first
        // send with -131074.
        trusted = 3;
        IComm comm = connect();
        assertEquals(-131074, code(() -> comm.send(new byte[1])));
    }

    @Test
    public void trustedServerCertifiedForAnotherHostFails() throws Exception {
        served = trusted = 4;
        IComm comm = connect();
        assertEquals(-131074, code(() -> comm.send(new byte[1])));
    }
}
