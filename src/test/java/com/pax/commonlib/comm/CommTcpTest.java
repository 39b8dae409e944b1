package com.pax.commonlib.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommTcpTest {

    ServerSocket server;

    ServerSocket newServer() throws Exception {
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    IComm newComm(int port) throws Exception {
        return new CommTcp("127.0.0.1", port, 1000, 500);
    }

    Socket accepted(Socket socket) throws Exception {
        return socket;
    }

    /** A connected channel; peer gets the server's side of it. */
    IComm connect(CompletableFuture<Socket> peer) throws Exception {
        server = newServer();
        CompletableFuture.runAsync(() -> {
            try {
                peer.complete(accepted(server.accept()));
            } catch (Exception e) {
                peer.completeExceptionally(e);
            }
        });
        IComm comm = newComm(server.getLocalPort());
        comm.connect();
        return comm;
    }

    @After
    public void closeServer() throws Exception {
        server.close();
    }

    @Test
    public void exchangesData() throws Exception {
        CompletableFuture<Socket> future = new CompletableFuture<>();
        IComm comm = connect(future);
        comm.send("ping".getBytes());
        Socket peer = future.get();
        byte[] got = new byte[4];
        peer.getInputStream().read(got);
        assertArrayEquals("ping".getBytes(), got);
        OutputStream out = peer.getOutputStream();
        out.write("abcdef".getBytes());
        out.flush();
        assertArrayEquals("abcd".getBytes(), comm.recv(4));
        assertArrayEquals("ef".getBytes(), comm.recvNonBlocking());
        assertEquals(0, comm.recvNonBlocking().length);
        out.write("st\0ale".getBytes());
        Thread.sleep(100);
        comm.reset();
        out.write("xy".getBytes());
        peer.close();
        assertArrayEquals("xy".getBytes(), comm.recv(5));
        comm.disconnect();
        assertEquals(IComm.ConnectStatus.DISCONNECTED, comm.getConnectStatus());
    }

    @Test
    public void cancelRecvFromAnotherThreadEndsRecv() throws Exception {
        IComm comm = connect(new CompletableFuture<>());
        comm.setTransTimeout(5000);
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            comm.cancelRecv();
        }).start();
        long start = System.currentTimeMillis();
        assertEquals(-131079, assertThrows(CommException.class, () -> comm.recv(1)).getExceptionCode());
        assertTrue(System.currentTimeMillis() - start < 3000);
        comm.disconnect();
    }

    @Test
    public void refusedConnectFails() throws Exception {
        server = newServer();
        server.close();
        IComm comm = newComm(server.getLocalPort());
        assertEquals(-131073, assertThrows(CommException.class, comm::connect).getExceptionCode());
    }
}
