/*
 * Runs HttpRequester against a local JDK HttpServer. The server's handler logs each request's
 * path, Cookie header and body into seen. It sets or expires the session cookie on two paths,
 * answers 500 on one path and 200 elsewhere. The listener records its callbacks into heard, so
 * each test compares both lists against the expected order. The server's address reaches the code
 * under test through a system property, which is set before each test and cleared after it. The
 * concurrency test instead drives CookieStore directly from two threads.
 */
package app.controller;

import com.sun.net.httpserver.HttpServer;

import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {

    /**
     * The handler strips this prefix before logging and replying, so the tests compare only the
     * part of the path after it.
     */
    private static final String BASE = "/opr15/index.php/";
    private HttpServer server;
    /** What the server saw: "path cookie-header form-body" per request. */
    private final List<String> seen = new ArrayList<>();
    /** What the listener heard. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Value the server puts in the next LOSESSION cookie; one test changes it between calls to see
     * the held cookie replaced.
     */
    private String session = "s1";

    /**
     * Turns each callback into one line in heard, reading the response body as text so the
     * assertions can compare replies.
     */
    private final HttpResponseListener listener = new HttpResponseListener() {
        public void onRequestStarted(int urlId) {
            heard.add("started " + urlId);
        }

        public void onResponse(int urlId, Response response) {
            try {
                // The override declares no checked exception, so an IOException from reading the
                // body is wrapped in an unchecked AssertionError.
                heard.add("response " + urlId + " " + response.body().string());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        public void onRequestFailed(int urlId) {
            heard.add("failed " + urlId);
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and the second 0 asks for the default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath().substring(BASE.length());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getFirst gives null when no Cookie header came, which the expected strings spell as
            // "null".
            seen.add(path + " " + ex.getRequestHeaders().getFirst("Cookie") + " " + body);
            // The sign-in path hands out the current session value; logout sends the same cookie
            // name with Max-Age=0, which marks it as expired.
            if (path.equals("loini_newsession/")) ex.getResponseHeaders().add("Set-Cookie", "LOSESSION=" + session + "; Path=/");
            if (path.equals("loini_newsession/logout")) ex.getResponseHeaders().add("Set-Cookie", "LOSESSION=x; Path=/; Max-Age=0");
            byte[] reply = ("reply:" + path).getBytes(StandardCharsets.UTF_8);
            // Only the get-info path answers 500, giving the failure test a non-2xx reply; the
            // reply length is declared so the body is sent with a fixed length.
            ex.sendResponseHeaders(path.equals("mobile_/get-info/") ? 500 : 200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // The port is known only after the bind above, so the property is set once the server is
        // up.
        System.setProperty("liveoperator.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Cleared so that a later test does not reach this stopped server through a stale address.
        System.clearProperty("liveoperator.server.url");
    }

    /**
     * Builds the table the requester reads: the URL key holds the numeric id, and fields pair up
     * as name, value, name, value. An odd count throws on the missing value.
     */
    private static Hashtable<String, String> form(int id, String... fields) {
        Hashtable<String, String> form = new Hashtable<>();
        form.put("URL", String.valueOf(id));
        for (int i = 0; i < fields.length; i += 2) form.put(fields[i], fields[i + 1]);
        return form;
    }

    /** As the controller posts: fields reach the id's URL, the session cookie goes with the next call. */
    @Test
    public void signInPostThenFetchCarriesTheSessionCookie() {
        HttpRequester http = new HttpRequester(listener);
        // request reports through the listener: first started, then response with the body read as
        // text.
        http.request(form(2, "nick", "anna"), Headers.of(), false);
        assertEquals(Arrays.asList("started 2", "response 2 reply:loini_newsession/"), heard);
        assertEquals("reply:loini_loinitialconf/", http.fetchString(form(1), new Hashtable<String, String>()));
        // The first request had no cookie yet, so the header is null; the field is matched with .*
        // on both sides, so other form fields may stand around it.
        assertTrue(seen.get(0), seen.get(0).matches("loini_newsession/ null .*nick=anna.*"));
        // The second request carries the cookie set by the first and, as a fetch, has an empty
        // body, leaving only the trailing space.
        assertEquals("loini_loinitialconf/ LOSESSION=s1 ", seen.get(1));
    }

    /** A new session cookie replaces the held one; an expired one is no longer sent. */
    @Test
    public void cookieJarReplacesAndDropsExpired() {
        HttpRequester http = new HttpRequester(listener);
        // Trace: the first sign-in sends no cookie and gets s1. The second sends s1 and gets s2,
        // which replaces it. check-license then sends s2, logout sends s2 and expires it, and the
        // last check-license sends none.
        http.fetchString(form(2), new Hashtable<String, String>());
        session = "s2";
        http.fetchString(form(2), new Hashtable<String, String>());
        http.fetchString(form(14), new Hashtable<String, String>());
        http.fetchString(form(20), new Hashtable<String, String>());
        http.fetchString(form(14), new Hashtable<String, String>());
        assertEquals(Arrays.asList("loini_newsession/ null ", "loini_newsession/ LOSESSION=s1 ",
                "loini_operator/check-license/ LOSESSION=s2 ", "loini_newsession/logout LOSESSION=s2 ",
                "loini_operator/check-license/ null "), seen);
    }

    /** Requests on two threads share the jar: saving and loading at once neither fails nor loses a cookie. */
    @Test
    public void cookieJarIsSharedByConcurrentRequests() throws Exception {
        // Each of two threads writes 20000 values of its own cookie name, reading back after each
        // write; the jar must end with one cookie per name, A and B, since a same-name cookie
        // replaces the held one.
        CookieStore jar = new CookieStore();
        HttpUrl url = HttpUrl.get("http://127.0.0.1/");
        ExecutorService threads = Executors.newFixedThreadPool(2);
        List<Future<?>> runs = new ArrayList<>();
        for (String name : Arrays.asList("A", "B")) {
            runs.add(threads.submit(() -> {
                for (int i = 0; i < 20000; i++) {
                    jar.saveFromResponse(url, Arrays.asList(Cookie.parse(url, name + "=" + i)));
                    jar.loadForRequest(url);
                }
                return null;
            }));
        }
        // get rethrows any exception from a worker, wrapped, so an error inside the jar fails the
        // test here.
        for (Future<?> run : runs) run.get();
        threads.shutdown();
        assertEquals(2, jar.loadForRequest(url).size());
    }

    /** Non-2xx and refused connections: onRequestFailed, fetchString null, postForString "" (body on 2xx). */
    @Test
    public void failuresReachTheListenerOrGiveNullOrEmpty() {
        HttpRequester http = new HttpRequester(listener);
        http.request(form(10), Headers.of(), false);
        assertNull(http.fetchString(form(10), new Hashtable<String, String>()));
        assertEquals("", http.postForString(form(10), Headers.of()));
        assertEquals("reply:mobile_/list-agents/", http.postForString(form(4, "filter", "all"), Headers.of()));
        // With the server stopped, the calls below meet a refused connection instead of an HTTP
        // answer.
        server.stop(0);
        http.request(form(7), Headers.of(), false);
        assertNull(http.fetchString(form(7), new Hashtable<String, String>()));
        assertEquals("", http.postForString(form(8), Headers.of()));
        // postForString reports failed only on the refused connection (id 8), not on the 500
        // answer, and fetchString reports nothing either way.
        assertEquals(Arrays.asList("started 10", "failed 10", "started 7", "failed 7", "failed 8"), heard);
    }
}
