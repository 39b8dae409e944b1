/*
 * Wraps one TLS client socket behind IComm. The constructor builds a socket factory that trusts
 * either the platform defaults or one supplied X.509 certificate, and creates an unconnected
 * socket from it; connect then resolves the host, turns on host checking and takes the socket's
 * streams. send and recv use those blocking streams, with recv applying transTimeout, while
 * recvNonBlocking polls with a 1 ms timeout into a shared 100 KB buffer. isConnected, set by
 * connect and cleared by disconnect, is the only input to getConnectStatus, and disconnect nulls
 * the socket, which only the constructor creates.
 */
package com.pax.commonlib.comm;

import android.content.Context;

import com.pax.commonlib.log.AppDebug;
import com.pax.commonlib.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.util.InetAddressUtils;

public class CommSSLTcp implements IComm {
    private static final String TAG = "CommSSLTcp";
    /**
     * Created by SSLInit in the constructor and set to null by disconnect; no other code assigns
     * it, so connecting again needs a new instance.
     */
    private SSLSocket sslSocket = null;
    private InputStream inputStream;
    private OutputStream outputStream;
    private String host;
    private int port;
    private int connectTimeout;
    private int transTimeout;
    private boolean isConnected;
    /**
     * Scratch space of 102400 bytes used only by recvNonBlocking, which is synchronized so two
     * polls never write it at once; one poll returns at most this many bytes.
     */
    private byte[] recvBuffer = new byte[1024 * 100];
    /**
     * Written by cancelRecv from another thread and read by the recv loop between reads; volatile
     * so the loop sees the change.
     */
    private volatile boolean cancelRecvFlag;

    /**
     * The socket is built before the settings are stored; certInputStream may be null to rely on
     * the default trust store, and context is passed on but not used by SSLInit.
     */
    public CommSSLTcp(Context context,InputStream certInputStream, String host, int port, int connectTimeout, int transTimeout) {
        SSLInit(context, certInputStream);
        this.host = CommonUtils.formatIpAddress(host);
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.transTimeout = transTimeout;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    @Override
    public int getTransTimeout() {
        return transTimeout;
    }

    @Override
    public void setTransTimeout(int timeout) {
        transTimeout = timeout;
    }

    @Override
    public void connect() throws CommException {
        try {
            InetAddress serverAddr = null;
            // A dotted IPv4 literal is turned into bytes and wrapped with getByAddress, so no
            // lookup happens; any other string goes through getByName, which may resolve it.
            if (InetAddressUtils.isIPv4Address(host)) {
                byte[] content = CommonUtils.ipv4String2ByteArray(host);
                serverAddr = InetAddress.getByAddress(host, content);
            } else {
                serverAddr = InetAddress.getByName(host);
            }
            InetSocketAddress isa = new InetSocketAddress(serverAddr, port);
            // This read timeout stays in force after connect until recv or recvNonBlocking set
            // their own.
            sslSocket.setSoTimeout(connectTimeout);
            // The handshake also checks that the server's certificate names host.
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParameters);
            // connectTimeout bounds the TCP connect; a value of 0 waits with no limit, as
            // Socket.connect defines.
            sslSocket.connect(isa, connectTimeout);
            outputStream = sslSocket.getOutputStream();
            inputStream = sslSocket.getInputStream();
            isConnected = true;
            AppDebug.i(TAG, "ssl connected!");
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(-131073);
        }
    }

    @Override
    public IComm.ConnectStatus getConnectStatus() {
        return isConnected ? ConnectStatus.CONNECTED : ConnectStatus.DISCONNECTED;
    }

    @Override
    public void disconnect() throws CommException {
        try {
            AppDebug.i(TAG, "closing...");
            // Closing is skipped when connect never succeeded, but the finally block still clears
            // every field.
            if (isConnected) {
                sslSocket.close();
                AppDebug.i(TAG, "ssl client closed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(-131076);
        } finally {
            // Runs even when close throws, so getConnectStatus reports DISCONNECTED and later send
            // or recv calls hit the null streams and fail with their own codes.
            sslSocket = null;
            inputStream = null;
            outputStream = null;
            isConnected = false;
            AppDebug.i(TAG, "ssl close finally");
        }
    }

    @Override
    public void send(byte[] buffer) throws CommException {
        try {
            // Writes the whole array in one call; before connect the stream is null and the
            // resulting exception becomes the send error code.
            outputStream.write(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(-131074);
        }
    }

    @Override
    public byte[] recv(int expectedLen) throws CommException {
        // A zero length returns at once without touching the socket or the cancel flag.
        if (expectedLen == 0) {
            return new byte[0];
        }
        int recvLen = 0, offset = 0, readLen = 0;
        byte[] buffer = new byte[expectedLen];
        try {
            if (sslSocket != null) {
                // Replaces any timeout left by connect or recvNonBlocking; a read that waits
                // longer than transTimeout throws SocketTimeoutException, which the general catch
                // turns into the receive error code, dropping bytes already read.
                sslSocket.setSoTimeout(transTimeout);
            }
            // Cleared here, so a cancelRecv made before this call starts has no effect; a cancel
            // during a blocked read is seen only after that read returns.
            cancelRecvFlag = false;
            while (recvLen < expectedLen) {
                if (cancelRecvFlag) {
                    AppDebug.w(TAG, "recv cancelled! currently recved " + recvLen);
                    throw new CommException(-131079);
                }
                // Asks only for the bytes still missing, so the buffer is never overrun. Example:
                // expectedLen 10, a first read of 4 leaves offset 4 and a request of 6; a second
                // read of 6 ends the loop with all 10 bytes.
                readLen = inputStream.read(buffer, offset, (expectedLen - recvLen));
                if (readLen < 0) {
                    // end of stream: return what was received, or fail if nothing came
                    if (recvLen > 0) {
                        break;
                    } else {
                        throw new IOException("Conntection reset");
                    }
                }
                if (readLen == 0) {
                    AppDebug.w(TAG, "tcp recv timed out!");
                    break;
                }
                recvLen += readLen;
                offset += readLen;
                AppDebug.d(TAG, "recved " + readLen + ", total " + recvLen);
            }
            // Copies just the received bytes, so the result can be shorter than expectedLen, for
            // example 4 bytes when the stream ends after the first read above.
            byte[] recvBuffer = new byte[recvLen];
            System.arraycopy(buffer, 0, recvBuffer, 0, recvLen);
            return recvBuffer;
        } catch (CommException e) {
            e.printStackTrace();
            if (e.getExceptionCode() == -131079) {
                throw e;
            }
            throw new CommException(-131075);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(-131075);
        }
    }

    @Override
    synchronized public byte[] recvNonBlocking() throws CommException {
        try {
            if (sslSocket != null) {
                // A 1 ms timeout makes the read return almost at once; it stays set on the socket
                // until the next recv replaces it.
                sslSocket.setSoTimeout(1);
            }
            int readLen = 0;
            byte[] recvBuff = new byte[0];
            // Reads up to 102400 bytes; an end of stream gives -1 and, like a read of nothing,
            // yields an empty array.
            readLen = inputStream.read(recvBuffer);
            if (readLen > 0) {
                recvBuff = new byte[readLen];
                System.arraycopy(recvBuffer, 0, recvBuff, 0, readLen);
            }
            return recvBuff;
        } catch (SocketTimeoutException e) {
            return new byte[0];
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(-131075);
        }
    }

    @Override
    public void reset() {
        try {
            if (inputStream == null) {
                return;
            }
            // discard any pending input
            while ((inputStream.read()) >= 0) ;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancelRecv() {
        // Only sets the flag; recv checks it before each read.
        cancelRecvFlag = true;
    }

    /**
     * An IOException from socket creation is printed and leaves sslSocket null.
     */
    private void SSLInit(Context context, InputStream certInputStream) {
        SSLSocketFactory sslSocketFactory = getSSLSocketFactory(certInputStream);
        try {
            sslSocket = (SSLSocket) sslSocketFactory.createSocket();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null after printing the cause when any step of the setup throws.
     */
    private SSLSocketFactory getSSLSocketFactory(InputStream certInputStream) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            if (certInputStream == null) {
                // no certificate given: use the platform's default trust store
                context.init(null, null, null);
            } else {
                // An empty in-memory PKCS12 store from the BC provider holds only the supplied
                // certificate under the alias trust, so server chains are checked against that one
                // certificate instead of the platform store.
                KeyStore trustStore = KeyStore.getInstance("PKCS12", "BC");
                trustStore.load(null, null);
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                // Reads one certificate from the stream; the stream is not closed here.
                X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(certInputStream);
                KeyStore.TrustedCertificateEntry entry = new KeyStore.TrustedCertificateEntry(cert);
                trustStore.setEntry("trust", entry, null);
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                trustManagerFactory.init(trustStore);
                context.init(null, trustManagerFactory.getTrustManagers(), null);
            }
            return context.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
