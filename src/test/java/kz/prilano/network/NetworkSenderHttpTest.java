/*
 * Drives the NetworkSender HTTP path against an in-process HttpServer on a loopback port chosen by
 * the system. One handler records the method, Authorization, Referer and body of the last request
 * in static fields and counts requests. /lines returns a fixed reply with mixed line endings and
 * the byte 0xff, and any other path echoes the method and body. Bodies are converted with
 * ISO-8859-1, which maps each byte to one char, so the recorded text and the replies keep the raw
 * bytes. resetRecord clears the record before each test so assertions see only that test's
 * requests.
 */
package kz.prilano.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import kz.prilano.network.request.HTTPRequest;
import kz.prilano.network.request.HTTPResponse;
import kz.prilano.network.request.NetworkData;
import kz.prilano.network.request.NetworkRequest;
import kz.prilano.network.sender.NetworkSender;
import kz.prilano.util.encoders.Base64;

public class NetworkSenderHttpTest {

    private static HttpServer server;
    private static String echoUrl;
    private static String linesUrl;

    // What the server saw in the last request
    private static final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server thread writes these and the test thread reads them.
     */
    private static volatile String method;
    private static volatile String authorization;
    private static volatile String referer;
    private static volatile String body;

    @Rule
    public Timeout timeout = Timeout.seconds(30);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final NetworkSender sender = new NetworkSender();

    @BeforeClass
    public static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                method = exchange.getRequestMethod();
                authorization = exchange.getRequestHeaders().getFirst("Authorization");
                referer = exchange.getRequestHeaders().getFirst("Referer");
                body = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
                // Counted after the fields are set, so a nonzero count means the record is filled.
                requests.incrementAndGet();

                String reply;
                if (exchange.getRequestURI().getPath().equals("/lines")) {
                    // Bytes are kept exactly: CRLF, a bare LF and 0xff.
                    reply = "first\r\nsecond\nthird\u00ff\n";
                } else {
                    reply = method + " " + body;
                }
                byte[] bytes = reply.getBytes("ISO-8859-1");
                // The exact length is sent, so the client gets a fixed-length body.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                // Closing the body stream completes the exchange.
                out.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        echoUrl = base + "/echo";
        linesUrl = base + "/lines";
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            // Stops without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Before
    public void resetRecord() {
        requests.set(0);
        method = null;
        authorization = null;
        referer = null;
        body = null;
    }

    @Test
    public void sendRequestPostsCgiBodyAndReturnsReply() throws Exception {
        HTTPRequest request = sender.createHTTPRequest("hello".getBytes("US-ASCII"),
                HTTPRequest.CGI, NetworkRequest.AUTH_NONE, echoUrl, "", "", "req");

        NetworkData reply = sender.sendRequest(request);

        assertTrue(reply instanceof HTTPResponse);
        // A CGI request posts name=data, with the name taken from the last constructor argument.
        assertEquals("POST req=hello", new String(reply.getData(), "US-ASCII"));
        assertEquals(1, requests.get());
        assertNull(authorization);
        // The sender sets Referer to the target URL.
        assertEquals(echoUrl, referer);
    }

    @Test
    public void cgiBodyIsUrlEncoded() throws Exception {
        // Space becomes +, & becomes %26 and = becomes %3D.
        assertEquals("req=a+b%26c%3Dd", sentBody("a b&c=d".getBytes("US-ASCII")));
        // The body is decoded with the platform charset (UTF-8 here) before encoding
        assertEquals("req=%D0%9F%D1%80%D0%B8%D0%B2%D0%B5%D1%82",
                sentBody("\u041f\u0440\u0438\u0432\u0435\u0442".getBytes("UTF-8")));
    }

    @Test
    public void dataSendsGetWithoutBody() throws Exception {
        HTTPRequest request = new HTTPRequest("ignored".getBytes("US-ASCII"),
                HTTPRequest.DATA, NetworkRequest.AUTH_NONE, echoUrl, "", "", "req");

        // A DATA request sends GET and ignores its data, so the server sees an empty body and
        // replies "GET ".
        NetworkData reply = sender.sendHTTPRequest(request);

        assertEquals("GET", method);
        assertEquals("", body);
        assertEquals("GET ", new String(reply.getData(), "US-ASCII"));
    }

    @Test
    public void basicAuthSendsCp1251Credentials() throws Exception {
        String login = "\u0438\u0432\u0430\u043d";
        HTTPRequest request = new HTTPRequest(new byte[0],
                HTTPRequest.DATA, NetworkRequest.AUTH_BASIC, echoUrl, login, "p:w", "req");

        sender.sendHTTPRequest(request);

        assertTrue(authorization, authorization.startsWith("Basic "));
        byte[] decoded = Base64.decode(authorization.substring("Basic ".length()));
        // Credentials are encoded in Cp1251 and joined with a colon, so a colon in the password
        // passes through unchanged.
        assertEquals(login + ":p:w", new String(decoded, "Cp1251"));
    }

    @Test
    public void fileBodyEqualsByteBody() throws Exception {
        byte[] data = "x=1 & y=2".getBytes("US-ASCII");
        File file = folder.newFile("body.txt");
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }

        HTTPRequest fromFile = sender.createHTTPRequest(file.getAbsolutePath(),
                HTTPRequest.CGI, NetworkRequest.AUTH_NONE, echoUrl, "", "", "req");
        // Creating the request from a path reads the file contents as its data.
        assertArrayEquals(data, fromFile.getData());
        byte[] fileReply = sender.sendRequest(fromFile).getData();
        // Copied now, because sentBody below overwrites the shared record.
        String fileBody = body;

        // A body from a file must equal the URL-encoded body sent from the same bytes.
        assertEquals(sentBody(data), fileBody);
        assertArrayEquals(("POST " + fileBody).getBytes("US-ASCII"), fileReply);
    }

    @Test
    public void replyKeepsItsBytes() throws Exception {
        HTTPRequest request = new HTTPRequest(new byte[0],
                HTTPRequest.DATA, NetworkRequest.AUTH_NONE, linesUrl, "", "", "req");

        NetworkData reply = sender.sendHTTPRequest(request);

        assertEquals("first\r\nsecond\nthird\u00ff\n", new String(reply.getData(), "ISO-8859-1"));
    }

    @Test
    public void badTypesThrowBeforeSending() throws Exception {
        assertThrowsBeforeSending(new HTTPRequest(new byte[1], HTTPRequest.CGI,
                NetworkRequest.AUTH_DIGEST_MD5, echoUrl, "u", "p", "req"),
                "Bad HTTP authentication type: 2");
        assertThrowsBeforeSending(new HTTPRequest(new byte[1], 7,
                NetworkRequest.AUTH_NONE, echoUrl, "", "", "req"),
                "Bad HTTP resource type: 7");
        // Neither bad request reached the server.
        assertEquals(0, requests.get());
    }

    // Sends data as a CGI request and returns the body the server got
    private String sentBody(byte[] data) throws Exception {
        sender.sendHTTPRequest(new HTTPRequest(data, HTTPRequest.CGI,
                NetworkRequest.AUTH_NONE, echoUrl, "", "", "req"));
        assertEquals("POST", method);
        return body;
    }

    private void assertThrowsBeforeSending(HTTPRequest request, String message) {
        try {
            sender.sendHTTPRequest(request);
            // fail throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            fail("expected an exception: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // Reads until read returns -1, so the whole request body is consumed.
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}
