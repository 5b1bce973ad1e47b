/*
 * Tests LiveClient, the WebViewClient that fetches page files from the live site, saves a copy
 * under files/live, and falls back first to the saved copy, then to the bundled asset. A static
 * local HttpServer plays the live site: each test fills site with path-to-body entries, and asked
 * records every path requested, so tests can assert which requests reached the site. get builds a
 * WebResourceRequest by hand and calls shouldInterceptRequest directly, with no page loading.
 */
package com.solranor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The live site can't be had here: a local HTTP server on 127.0.0.1 serves it, and an https
 * handler sends LiveClient's requests for the live host there (any other host fails).
 */
public class LiveClientTest extends AppTest {
    /**
     * A path with no entry answers 500 with no body, which is how a test makes the live site fail.
     */
    static final Map<String, String> site = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Concurrent collections, because the server handles requests on its own thread while the test
     * thread reads them.
     */
    static final List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
    static int port;

    static {
        try {
            // Port 0 lets the system pick a free port, read back once the server has started.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", x -> {
                asked.add(x.getRequestURI().getPath());
                String body = site.get(x.getRequestURI().getPath());
                byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpExchange there is no body; 0 would mean a chunked body.
                x.sendResponseHeaders(body == null ? 500 : 200, data.length == 0 ? -1 : data.length);
                x.getResponseBody().write(data);
                x.close();
            });
            server.start();
            port = server.getAddress().getPort();
            // The URL stream handler factory can be set only once per JVM, so it is installed in
            // the static initializer; returning null for other protocols keeps their default
            // handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    // Any other https host fails with an IOException, so no request leaves the
                    // machine.
                    if (!"live-site.example".equals(u.getHost())) throw new IOException("no network here: " + u);
                    // getFile keeps the path and query; only the scheme, host and port change.
                    return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
                }
            });
        } catch (IOException e) { throw new RuntimeException(e); }
    }

    LiveClient client;

    @Before public void startApp() {
        // site and asked are static and shared across tests, so each test starts from empty.
        site.clear();
        asked.clear();
        // The bridge's WebViewClient is the LiveClient, so the instance under test is the one the
        // app installed.
        client = (LiveClient) launch().getBridge().getWebViewClient();
    }

    WebResourceResponse get(String url, String method, Map<String, String> headers) {
        return client.shouldInterceptRequest(activity.getBridge().getWebView(), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        });
    }

    WebResourceResponse get(String path) { return get("http://localhost" + path, "GET", new HashMap<>()); }

    static String text(InputStream in) throws IOException { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }

    /**
     * Saved names flatten the path, as in js_app.js for /js/app.js, and index.html for /.
     */
    File saved(String name) { return new File(ctx.getFilesDir(), "live/" + name); }

    @Test public void liveCopyIsServedAndSavedThenTheSavedCopyThenTheBundledPage() throws Exception {
        site.put("/js/app.js", "let v = 2;");
        WebResourceResponse r = get("/js/app.js");
        assertEquals("application/javascript", r.getMimeType());
        assertEquals("let v = 2;", text(r.getData()));
        assertEquals("let v = 2;", Files.readString(saved("js_app.js").toPath()));

        site.clear(); // the live site fails
        // The site is still asked, as asked lists the path twice, and the saved copy answers when
        // it fails.
        assertEquals("let v = 2;", text(get("/js/app.js").getData()));

        // Nothing is saved for / and the site fails, so the bundled page is served.
        String bundled = text(get("/").getData());
        assertTrue(bundled.contains("<title>نور الهدى</title>"));
        assertEquals(List.of("/js/app.js", "/js/app.js", "/"), asked);
    }

    @Test public void indexGetsTheBridgeBlockRightAfterHead() throws Exception {
        site.put("/", "<html><head><title>live</title></head></html>");
        String served = text(get("/").getData());
        // The bridge script block goes immediately after the opening head tag, with a newline on
        // each side.
        assertTrue(served, served.startsWith("<html><head>\n<script type=\"text/javascript\">"));
        assertTrue(served.contains("androidBridge"));
        assertTrue(served.endsWith("</script>\n<title>live</title></head></html>"));
        // The saved copy is the page with the script already injected.
        assertEquals(served, Files.readString(saved("index.html").toPath()));
    }

    @Test public void serviceWorkerIsMissingAndOtherRequestsAreLeftToCapacitor() {
        // sw.js gets a 404 without asking the site; the empty asked list shows that images,
        // capacitor.js, POST, ranged requests and other hosts never reach the live site either.
        assertEquals(404, get("/sw.js").getStatusCode());
        get("/img/a.png");
        get("/capacitor.js");
        get("http://localhost/app.js", "POST", new HashMap<>());
        get("http://localhost/app.js", "GET", Map.of("Range", "bytes=0-"));
        get("http://other.example/app.js", "GET", new HashMap<>());
        assertEquals(List.of(), asked);
    }
}
