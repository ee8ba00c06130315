package jp.co.obnonix.ktgl.android.http.client.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The engine's HTTP exchange, against a server on 127.0.0.1 that the test runs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HttpTest.ShadowRequest.class)
public class HttpTest {

    /** What the engine receives: the Request's native callbacks, in order. */
    @Implements(Request.class)
    public static class ShadowRequest {
        /**
         * Static and shared by all tests; startServer clears it before each one.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected void onError(long cppListener, int code) {
            events.add("error " + code);
        }

        @Implementation
        protected void onBeginning(long cppListener, int status, String[] names, String[] values) {
            // Only the status is kept; header names and values are ignored.
            events.add("beginning " + status);
        }

        @Implementation
        protected void onDownloading(long cppListener, long received, long contentLength, byte[] chunk) {
            // Keeps the count of bytes received so far, not the chunk's content.
            events.add("downloading " + received);
        }

        @Implementation
        protected void onReceive(long cppListener, int status, byte[] content, String[] names, String[] values) {
            // Decoded as UTF-8 so that the server's echo can be compared as text.
            events.add("receive " + status + " " + new String(content, StandardCharsets.UTF_8));
        }

        @Implementation
        protected void onCompletion(long cppListener) {
            events.add("completion");
        }
    }

    /**
     * Static so the server thread can count /loop hits; it is never reset, so its count is exact
     * only while one test requests /loop.
     */
    private static int loops;
    private ServerSocket server;
    private String base;

    /**
     * Answers /login and /auth/start with a Set-Cookie (written as "Set-Cookie", as a phone's
     * server may), /cross with a redirect to localhost's /auth/start, /loop with a redirect to
     * itself (counted in loops), /slow after a second,
     * /missing with 404, and anything else with the method, the Cookie header
     * and the body it was sent.
     */
    @Before
    public void startServer() throws Exception {
        ShadowRequest.events.clear();
        // Port 0 lets the system pick a free port, which base then reads back; the backlog is 50.
        server = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + server.getLocalPort();
        // Connections are served one at a time, each closed after its reply; once stopServer
        // closes the socket, accept throws, the catch swallows it, and the loop sees isClosed and
        // ends.
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (Exception e) {
                    // closed, or the client went away
                }
            }
        });
        // A daemon thread, so a thread still blocked in accept can't keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(Socket socket) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // A request line such as "GET /echo HTTP/1.1": index 0 is the method, index 1 the path.
        String[] requestLine = in.readLine().split(" ");
        String cookie = "";
        int length = 0;
        // Headers end at the blank line and are matched in lower case; substring(7) and
        // substring(15) drop the 7-character "cookie:" and the 15-character "content-length:".
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            String lower = line.toLowerCase();
            if (lower.startsWith("cookie:")) cookie = line.substring(7).trim();
            if (lower.startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        char[] body = new char[length];
        // read may return fewer chars than asked, so it loops until length chars are in;
        // Content-Length counts bytes and this counts chars, which agree for the ASCII bodies
        // these tests send.
        for (int read = 0; read < length; ) read += in.read(body, read, length - read);
        String path = requestLine[1];
        String status = "200 OK";
        String extra = "";
        // The default reply echoes the method, Cookie and body joined by single spaces, e.g. "POST
        // session=abc hello", or "GET" and two spaces when there is neither.
        String content = requestLine[0] + " " + cookie + " " + new String(body);
        if (path.equals("/login")) extra = "Set-Cookie: session=abc\r\n";
        if (path.equals("/cross")) {
            status = "302 Found";
            extra = "Location: http://localhost:" + socket.getLocalPort() + "/auth/start\r\n";
        }
        if (path.equals("/loop")) {
            loops++;
            status = "302 Found";
            extra = "Location: http://127.0.0.1:" + socket.getLocalPort() + "/loop\r\n";
        }
        if (path.equals("/auth/start")) extra = "Set-Cookie: sid=xyz\r\n";
        // One second is longer than the 200 ms read timeout the timeout case sets.
        if (path.equals("/slow")) Thread.sleep(1000);
        if (path.equals("/missing")) {
            status = "404 Not Found";
            // Empty content makes the 404 body zero bytes long.
            content = "";
        }
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        // The exact Content-Length and Connection: close let the client read the whole body and
        // not reuse the socket, which the server closes after each reply.
        out.write(("HTTP/1.1 " + status + "\r\n" + extra + "Content-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private static Request newRequest() {
        // All three flags true; listenFlagsOffPostOnlyCompletion shows that with all of them false
        // only completion reaches the engine.
        return new Request(true, true, true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getAndPostCarryTheCookieThatAResponseSet() {
        Request request = newRequest();
        Cookie cookie = new Cookie();
        // The Executor gets the connection from open, the Request to report through, the same
        // listener value 1L, and the Cookie store shared by these requests.
        Executor login = new Executor(request.open(base + "/login", 1L), request, 1L, cookie);
        assertTrue(login.execute());
        assertEquals(200, login.response().status());
        // The header name is kept exactly as the server wrote it.
        assertTrue(Arrays.asList(login.response().headerNames()).contains("Set-Cookie"));

        HttpURLConnection connection = request.open(base + "/echo", 1L);
        connection.setDoOutput(true);
        // setDoOutput with a body makes this a POST, and the echo shows that the session cookie
        // from /login was sent along.
        Executor post = new Executor(connection, request, 1L, "hello".getBytes(StandardCharsets.UTF_8), cookie);
        assertTrue(post.execute());
        assertEquals("POST session=abc hello", new String(post.response().content(), StandardCharsets.UTF_8));

        // receive and completion are not posted by execute; they are sent here by hand.
        request.notifyReceive(1L, post.response().status(), post.response().content(),
                post.response().headerNames(), post.response().headerValues());
        request.notifyCompletion(1L);
        idle();
        // Each execute posts its status and then its byte count: 5 for the /login echo, "GET" plus
        // two spaces, and 22 for "POST session=abc hello"; the two notify calls add the last two
        // entries.
        assertEquals(Arrays.asList("beginning 200", "downloading 5", "beginning 200", "downloading 22",
                "receive 200 POST session=abc hello", "completion"), ShadowRequest.events);

        // A cookie set after a redirect to another host is kept for, and sent to, that host.
        Executor cross = new Executor(request.open(base + "/cross", 1L), request, 1L, cookie);
        // The redirect is followed to localhost's /auth/start, which answers 200 and sets sid=xyz.
        assertTrue(cross.execute());
        assertEquals(200, cross.response().status());
        String localhost = "http://localhost:" + server.getLocalPort();
        Executor next = new Executor(request.open(localhost + "/echo", 1L), request, 1L, cookie);
        assertTrue(next.execute());
        assertEquals("GET sid=xyz ", new String(next.response().content(), StandardCharsets.UTF_8));
    }

    @Test
    public void listenFlagsOffPostOnlyCompletion() {
        // With all three flags false, execute posts no beginning and no downloading, the content
        // stays empty, and notifyReceive adds nothing.
        Request request = new Request(false, false, false);
        Executor get = new Executor(request.open(base + "/echo", 1L), request, 1L, new Cookie());
        assertTrue(get.execute());
        assertArrayEquals(new byte[0], get.response().content());
        request.notifyReceive(1L, 200, new byte[0], new String[0], new String[0]);
        request.notifyCompletion(1L);
        idle();
        assertEquals(Arrays.asList("completion"), ShadowRequest.events);
    }

    @Test
    public void eachFailurePostsOneErrorAndExecuteFails() throws Exception {
        Request request = newRequest();
        // A string that is not a URL makes open return null and post a PREREQUISITE error.
        assertNull(request.open("not a url", 1L));
        idle();
        assertEquals(Arrays.asList("error " + Error.PREREQUISITE), ShadowRequest.events);

        ShadowRequest.events.clear();
        // Binding and then closing a socket yields a port where nothing listens, so the connect
        // fails with IO.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        Executor refused = new Executor(request.open("http://127.0.0.1:" + closed.getLocalPort() + "/", 1L),
                request, 1L, new Cookie());
        assertFalse(refused.execute());
        idle();
        assertEquals(Arrays.asList("error " + Error.IO), ShadowRequest.events);

        ShadowRequest.events.clear();
        HttpURLConnection slow = request.open(base + "/slow", 1L);
        // A 200 ms read timeout against the server's one-second delay yields TIMEOUT.
        slow.setReadTimeout(200);
        assertFalse(new Executor(slow, request, 1L, new Cookie()).execute());
        idle();
        assertEquals(Arrays.asList("error " + Error.TIMEOUT), ShadowRequest.events);

        ShadowRequest.events.clear();
        Executor missing = new Executor(request.open(base + "/missing", 1L), request, 1L, new Cookie());
        // A 404 is not a failure: execute returns true, and an empty body posts beginning but no
        // downloading.
        assertTrue(missing.execute());
        assertEquals(404, missing.response().status());
        assertArrayEquals(new byte[0], missing.response().content());
        idle();
        assertEquals(Arrays.asList("beginning 404"), ShadowRequest.events);

        // Followed by hand, as at SDK 18 and below, a redirect loop stops after 20 hops.
        ShadowRequest.events.clear();
        int sdk = Build.VERSION.SDK_INT;
        // Changed for this one call only and restored in finally, so later code sees the real
        // value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            assertFalse(new Executor(request.open(base + "/loop", 1L), request, 1L, new Cookie()).execute());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // 21 hits: the first request plus 20 followed redirects, after which execute fails and
        // posts IO.
        assertEquals(21, loops);
        idle();
        assertEquals(Arrays.asList("error " + Error.IO), ShadowRequest.events);

        ShadowRequest.events.clear();
        // abort returns the Request, so it can be chained; after it the request still posts
        // beginning 200, then ABORTED, and execute returns false.
        request.abort().abort();
        assertFalse(new Executor(request.open(base + "/echo", 1L), request, 1L, new Cookie()).execute());
        idle();
        assertEquals(Arrays.asList("beginning 200", "error " + Error.ABORTED), ShadowRequest.events);
    }
}
