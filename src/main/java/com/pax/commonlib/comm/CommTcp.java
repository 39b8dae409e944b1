/*
 * Implements IComm over a plain TCP SocketChannel. connect opens the channel in non-blocking mode
 * so a Selector can bound the wait by connectTimeout, then switches it to blocking mode and takes
 * its socket streams. send and recv use those blocking streams, with recv applying transTimeout
 * and checking cancelRecv between reads, while recvNonBlocking polls with a 1 ms timeout into a
 * shared 100 KB buffer. reset briefly returns the channel to non-blocking mode to discard pending
 * bytes, and isConnected, set only by a successful connect and cleared by disconnect, drives
 * getConnectStatus.
 */
package com.pax.commonlib.comm;

import com.pax.commonlib.log.AppDebug;
import com.pax.commonlib.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.apache.http.conn.util.InetAddressUtils;

public class CommTcp implements IComm {
    private static final String TAG = "CommTcp";
    /**
     * Opened anew by each connect and set to null by disconnect, so one instance can reconnect.
     */
    private SocketChannel client;
    private InputStream inputStream;
    private OutputStream outputStream;
    private String host;
    private int port;
    private int connectTimeout;
    private int transTimeout;
    private boolean isConnected;
    /**
     * Scratch space of 102400 bytes used only by the synchronized recvNonBlocking; one poll
     * returns at most this many bytes.
     */
    private byte[] recvBuffer = new byte[1024 * 100];
    /**
     * 1 KB scratch buffer for discarding bytes in connect and reset; cleared after each read so
     * the next read starts at position 0.
     */
    private ByteBuffer garbageBuffer = ByteBuffer.allocate(1024);
    private volatile boolean cancelRecvFlag;

    /**
     * Stores settings only; no channel exists until connect.
     */
    public CommTcp(String host, int port, int connectTimeout, int transTimeout) {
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
        Selector selector = null;
        SelectionKey key = null;
        try {
            InetAddress serverAddr;
            // A dotted IPv4 literal is wrapped with getByAddress without a lookup; any other
            // string goes through getByName.
            if (InetAddressUtils.isIPv4Address(host)) {
                byte[] content = CommonUtils.ipv4String2ByteArray(host);
                serverAddr = InetAddress.getByAddress(host, content);
            } else {
                serverAddr = InetAddress.getByName(host);
            }
            InetSocketAddress isa = new InetSocketAddress(serverAddr, port);
            client = SocketChannel.open();
            // Non-blocking mode lets connect return at once, so the wait below is bounded by the
            // selector.
            client.configureBlocking(false);
            selector = Selector.open();
            key = client.register(selector, SelectionKey.OP_CONNECT);
            client.connect(isa);
            // Waits up to connectTimeout ms for the connect event, and a result of 0 means the
            // time ran out; a connectTimeout of 0 makes select wait with no limit.
            if (selector.select(connectTimeout) == 0) {
                AppDebug.w(TAG, "no channel ready!");
                throw new IOException("No channel ready!");
            }
            if (!key.isConnectable()) {
                AppDebug.e(TAG, "not connectable!");
                throw new IOException("Not connectable!");
            }
            // finishConnect completes the pending connect and throws if it was refused.
            if (!client.finishConnect()) {
                AppDebug.w(TAG, "not connected!");
                throw new IOException("Not connected!");
            }
            // Cancelling leaves the channel without a valid key, which configureBlocking(true)
            // requires.
            key.cancel();
            // drain anything already pending before switching to blocking streams
            while (client.read(garbageBuffer) > 0) {
                ((Buffer) garbageBuffer).clear();
            }
            // Blocking mode is needed for the socket streams taken next.
            client.configureBlocking(true);
            outputStream = client.socket().getOutputStream();
            inputStream = client.socket().getInputStream();
            isConnected = true;
            AppDebug.i(TAG, "tcp connected!");
        } catch (Exception e) {
            e.printStackTrace();
            // disconnect closes only a connected channel, so one that did not connect is closed here
            try {
                if (client != null && !isConnected) {
                    client.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            throw new CommException(-131073);
        } finally {
            // The selector is closed on every path, success or failure.
            try {
                if (selector != null) {
                    selector.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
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
            // Both directions are shut down before close; when connect never succeeded nothing is
            // closed, but the finally block still resets every field.
            if (isConnected) {
                client.socket().shutdownInput();
                client.socket().shutdownOutput();
                client.close();
                AppDebug.i(TAG, "ip client closed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(-131076);
        } finally {
            client = null;
            inputStream = null;
            outputStream = null;
            isConnected = false;
            AppDebug.i(TAG, "close finally");
        }
    }

    @Override
    public void send(byte[] buffer) throws CommException {
        try {
            // Before connect the stream is null and the resulting exception becomes the send error
            // code.
            outputStream.write(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(-131074);
        }
    }

    @Override
    public byte[] recv(int expectedLen) throws CommException {
        if (expectedLen == 0) {
            return new byte[0];
        }
        int recvLen = 0, offset = 0, readLen = 0;
        byte[] buffer = new byte[expectedLen];
        try {
            if (client != null) {
                // Replaces any timeout left by recvNonBlocking; a read that outlasts transTimeout
                // throws, and the general catch maps it to the receive error code, dropping bytes
                // already read.
                client.socket().setSoTimeout(transTimeout);
            }
            // Cleared at the start, so only a cancelRecv made during this call stops it, and only
            // between reads.
            cancelRecvFlag = false;
            while (recvLen < expectedLen) {
                if (cancelRecvFlag) {
                    AppDebug.w(TAG, "recv cancelled! currently recved " + recvLen);
                    throw new CommException(-131079);
                }
                // Requests just the missing bytes: with expectedLen 10 and 4 already read, the
                // next request is 6 bytes at offset 4.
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
            // Trims to the bytes actually read, so an end of stream after 4 of 10 returns 4 bytes.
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
            if (client != null) {
                client.socket().setSoTimeout(1);
            }
            int readLen = 0;
            byte[] recvBuff = new byte[0];
            // Reads up to 102400 bytes; -1 at end of stream, like no data, yields an empty array.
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
        // Before connect or after disconnect client is null and the exception is caught and
        // printed; otherwise the loop stops when a non-blocking read returns 0, nothing pending,
        // or -1, end of stream.
        try {
            // discard any pending input without blocking
            client.configureBlocking(false);
            while (client.read(garbageBuffer) > 0) {
                ((Buffer) garbageBuffer).clear();
            }
            // Restores blocking mode so the streams used by send and recv keep working.
            client.configureBlocking(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancelRecv() {
        // Only sets the flag; recv checks it before each read.
        cancelRecvFlag = true;
    }
}
