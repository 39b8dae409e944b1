package com.pax.commonlib.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The CommTcp tests over TLS, plus a server whose certificate was not handed in. */
public class CommSSLTcpTest extends CommTcpTest {

    /** The server's key, the server's certificate and another certificate, as PEM blocks. */
    static final String[] PEM = read().split("-----BEGIN [A-Z ]+-----");

    String trusted = PEM[2];

    static String read() {
        try (InputStream in = CommSSLTcpTest.class.getResourceAsStream("tls.pem")) {
            return new String(in.readAllBytes());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] der(String block) {
        return Base64.getMimeDecoder().decode(block.substring(0, block.indexOf("-----")));
    }

    @Override
    ServerSocket newServer() throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der(PEM[2])));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der(PEM[1]))),
                new char[0], new Certificate[] {cert});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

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
        trusted = PEM[3];
        IComm comm = connect(new CompletableFuture<>());
        assertEquals(-131074, assertThrows(CommException.class, () -> comm.send(new byte[1])).getExceptionCode());
    }
}
