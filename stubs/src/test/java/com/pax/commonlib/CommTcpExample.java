// Host side: a caller of the comm library under Robolectric; it starts an echo server on loopback
// and makes one CommTcp round trip against it, printing what came back.
package com.pax.commonlib;

import com.pax.commonlib.comm.CommTcp;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommTcpExample {

    @Test
    public void start() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread echo = new Thread(() -> {
            try (Socket peer = server.accept()) {
                InputStream in = peer.getInputStream();
                byte[] buffer = new byte[256];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    peer.getOutputStream().write(buffer, 0, n);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        echo.start();

        CommTcp tcp = new CommTcp("127.0.0.1", server.getLocalPort(), 2000, 2000);
        tcp.connect();
        byte[] message = "hello, echo".getBytes(StandardCharsets.UTF_8);
        tcp.send(message);
        byte[] reply = tcp.recv(message.length);
        tcp.disconnect();
        echo.join();
        server.close();
        System.out.println("sent " + message.length + " bytes, received: " + new String(reply, StandardCharsets.UTF_8));
    }
}
