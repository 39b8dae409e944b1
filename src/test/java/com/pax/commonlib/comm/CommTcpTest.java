/*
 * Tests the TCP channel against a loopback ServerSocket; subclasses override newServer, accepted
 * and newComm to rerun the same cases over another transport. connect() opens the server, accepts
 * one client on a pool thread and completes peer with the server side, so tests can write and read
 * the other end. The static helpers code and assertCancelEndsRecv are shared with the other
 * channel tests.
 */
package com.pax.commonlib.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommTcpTest {

    ServerSocket server;
    CompletableFuture<Socket> peer = new CompletableFuture<>();

    /**
     * Runs the call, requires a CommException and returns its code; the test fails if nothing or
     * another type is thrown.
     */
    static int code(ThrowingRunnable call) {
        return assertThrows(CommException.class, call).getExceptionCode();
    }

    /** recv may wait 5 s; cancelRecv from another thread, then afterCancel, end it sooner with -131079. */
    static void assertCancelEndsRecv(IComm comm, Runnable afterCancel) {
        comm.setTransTimeout(5000);
        CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS).execute(() -> {
            comm.cancelRecv();
            afterCancel.run();
        });
        long start = System.currentTimeMillis();
        assertEquals(-131079, code(() -> comm.recv(2)));
        // The 3 s bound is below the 5 s timeout, so a recv that ran out its timeout instead of
        // being cancelled fails here.
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    ServerSocket newServer() throws Exception {
        // Port 0 and backlog 1: a free port picked by the system, with room for the single client.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    IComm newComm(int port) throws Exception {
        return new CommTcp("127.0.0.1", port, 1000, 500);
    }

    Socket accepted(Socket socket) throws Exception {
        return socket;
    }

    /** A connected channel; peer gets the server's side of it. */
    IComm connect() throws Exception {
        server = newServer();
        // The accept runs on another thread because accepted may block, as the TLS subclass's
        // handshake does, until comm.connect below runs.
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
        // Runs after every test, including the one that already closed the server; closing a
        // closed ServerSocket has no effect.
        server.close();
    }

    @Test
    public void exchangesData() throws Exception {
        IComm comm = connect();
        comm.send("ping".getBytes());
        assertArrayEquals("ping".getBytes(), peer.get().getInputStream().readNBytes(4));
        OutputStream out = peer.get().getOutputStream();
        out.write("abcdef".getBytes());
        // recv(4) takes four of the six bytes; recvNonBlocking returns the remaining two, then an
        // empty array instead of blocking.
        assertArrayEquals("abcd".getBytes(), comm.recv(4));
        assertArrayEquals("ef".getBytes(), comm.recvNonBlocking());
        assertEquals(0, comm.recvNonBlocking().length);
        out.write("st\0ale".getBytes());
        // The pause lets the stale bytes arrive before reset, so reset has them to discard.
        Thread.sleep(100);
        comm.reset();
        out.write("xy".getBytes());
        peer.get().close();
        // After the peer closes, recv returns the two bytes it has although five were asked for.
        assertArrayEquals("xy".getBytes(), comm.recv(5));
        comm.disconnect();
        assertEquals(IComm.ConnectStatus.DISCONNECTED, comm.getConnectStatus());
    }

    @Test
    public void cancelRecvFromAnotherThreadEndsRecvAtItsNextRead() throws Exception {
        // The byte written after cancelRecv wakes the blocked read, so recv sees the cancel on its
        // next read.
        assertCancelEndsRecv(connect(), () -> peer.thenAccept(socket -> {
            try {
                socket.getOutputStream().write(1);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }));
    }

    @Test
    public void refusedConnectsFailAndLeaveNoDescriptorsOpen() throws Exception {
        server = newServer();
        // Closing the server frees the port, so connecting to it is refused.
        server.close();
        IComm comm = newComm(server.getLocalPort());
        assertEquals(-131073, code(comm::connect));
        // Counted after one failed connect so one-time setup is left out; 20 more refusals must
        // leave fewer than 10 new entries in /proc/self/fd, which lists the process's open
        // descriptors on Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertEquals(-131073, code(comm::connect));
        }
        assertTrue(new File("/proc/self/fd").list().length - open < 10);
    }
}
