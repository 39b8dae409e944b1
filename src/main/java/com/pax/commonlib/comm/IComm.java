/*
 * Contract every channel implements: timeouts to read and set, connect, disconnect and
 * getConnectStatus for the link, and send, recv, recvNonBlocking and cancelRecv to move bytes,
 * each failing with CommException.
 */
package com.pax.commonlib.comm;

/**
 * One communication channel: TCP, TLS, Bluetooth or USB host.
 */
public interface IComm {

    enum ConnectStatus {
        CONNECTED,
        DISCONNECTED
    }

    int getConnectTimeout();

    void setConnectTimeout(int timeout);

    int getTransTimeout();

    void setTransTimeout(int timeout);

    void connect() throws CommException;

    ConnectStatus getConnectStatus();

    void disconnect() throws CommException;

    void send(byte[] data) throws CommException;

    byte[] recv(int expectedLen) throws CommException;

    byte[] recvNonBlocking() throws CommException;

    void reset();

    void cancelRecv();
}
