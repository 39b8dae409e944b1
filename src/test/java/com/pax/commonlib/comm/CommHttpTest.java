/*
 * Runs CommHttp against a JDK HttpServer on the loopback address that echoes the request back in
 * its response body. The tests read that body to check the method, query, header and body that
 * CommHttp actually sent. They also check the failure codes for a malformed URL and a null POST
 * body.
 */
package com.pax.commonlib.comm;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommHttpTest {

    HttpServer server;
    String url;
    CommHttp http = new CommHttp(RuntimeEnvironment.getApplication(), 1000, 1000);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers with the method, the query, the X-Key header and the body it got.
        server.createContext("/", exchange -> {
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-Key") + " "
                    + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getSendsParamsAndHeaders() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Key", "k1");
        http.setHeaders(headers);
        // The trailing space is followed by the empty GET body.
        assertEquals("GET a=1&b=2 k1 ", EntityUtils.toString(http.get(url, "a=1&b=2").getEntity()));
    }

    @Test
    public void postSendsBytes() throws Exception {
        // This CommHttp has no headers set and the URL has no query, so both print as null.
        assertEquals("POST null null body", EntityUtils.toString(http.post(url, "body".getBytes()).getEntity()));
    }

    @Test
    public void badUrlAndNullBodyFail() {
        // Each failure surfaces as a CommException with its own code rather than as an HTTP
        // response.
        assertEquals(-131077, CommTcpTest.code(() -> http.get("not a url", null)));
        assertEquals(-131078, CommTcpTest.code(() -> http.post(url, null)));
    }
}
