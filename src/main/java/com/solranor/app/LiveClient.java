/*
 * Intercepts the WebView's local GET requests for pages, scripts, styles and JSON, then tries to
 * download the same path from the LIVE site. A successful download is served and also saved under
 * files/live. When the download fails the last saved copy is served, and otherwise the request
 * goes to Capacitor's own asset handling. For the index page, the block the bridge inserts after
 * <head> is copied into the downloaded HTML. That block is found by comparing the bridge-served
 * index with the bundled asset. The service worker script is always answered with 404.
 */
package com.solranor.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// يُحمّل نُسخة الموقع المنشورة كلما لدى المستخدم إنترنت،
// ويحفظها كاش. الهدف: كل تحديث يُنشر على الويب يصل تلقائيًا لكل مستخدمي التطبيق
// من غير الحاجة إلى إعادة تحديث الأصول في حزمة الأندرويد.
// إن فشل الجلب أو لم توجد نسخة محفوظة، يُخدَم الأصل المرفق داخل الـ APK (fallback).
public class LiveClient extends BridgeWebViewClient {
    private static final String LIVE = "https://live-site.example";
    private final File dir;
    private final Context ctx;

    public LiveClient(Bridge bridge, Context context) {
        super(bridge);
        ctx = context;
        // Cache files sit flat in this directory; nested request paths are flattened into one file
        // name below.
        dir = new File(context.getFilesDir(), "live");
        dir.mkdirs();
    }

    /**
     * Capacitor's own paths are never taken; only the root and .html, .js, .json, .css and
     * .webmanifest files are. Example: "/app.js" is wanted, "/img/a.png" and "/capacitor.js" are
     * not.
     */
    private static boolean wanted(String p) {
        return !p.startsWith("/capacitor") && !p.startsWith("/cordova") && !p.startsWith("/_capacitor")
            && (p.equals("/") || p.endsWith(".html") || p.endsWith(".js") ||
                p.endsWith(".json") || p.endsWith(".css") || p.endsWith(".webmanifest"));
    }

    /**
     * Anything that is not HTML, JS or CSS, including .webmanifest, is labelled application/json.
     */
    private static String mime(String p) {
        if (p.equals("/") || p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js"))   return "application/javascript";
        if (p.endsWith(".css"))  return "text/css";
        return "application/json";
    }

    /**
     * Reads in 16 KB chunks until read returns 0 or less, then closes the stream it was given.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        int n;
        while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
        in.close();
        return buf.toByteArray();
    }

    private static WebResourceResponse resp(String path, byte[] data) {
        return new WebResourceResponse(mime(path), "UTF-8", new ByteArrayInputStream(data));
    }

    // reads the asset index.html; the resulting prefix is always empty
    private String cachedInject = null;
    private String injectPrefix() {
        if (cachedInject != null) return cachedInject;
        try {
            byte[] raw = readAll(ctx.getAssets().open("public/index.html"));
            String html = new String(raw, StandardCharsets.UTF_8);
            int headStart = html.indexOf("<head>");
            if (headStart < 0) { cachedInject = ""; return ""; }
            cachedInject = "";
        } catch (Exception e) { cachedInject = ""; }
        return cachedInject;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        try {
            Uri u = req.getUrl();
            // POST requests, other hosts and Range requests go to the default handler unchanged.
            if (!"GET".equals(req.getMethod()) || !"localhost".equals(u.getHost())
                    || req.getRequestHeaders().containsKey("Range"))
                return super.shouldInterceptRequest(view, req);
            String path = (u.getPath() == null || u.getPath().isEmpty()) ? "/" : u.getPath();
            // no service worker inside the app
            if (path.equals("/sw.js"))
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null,
                       new ByteArrayInputStream(new byte[0]));
            if (!wanted(path)) return super.shouldInterceptRequest(view, req);

            boolean isIndex = path.equals("/") || path.endsWith("/index.html") || path.equals("/index.html");
            // Example: "/assets/app.js" becomes cache file "assets_app.js"; both "/" and
            // "/index.html" map to "index.html".
            String cacheKey = path.equals("/") ? "index.html" : path.substring(1).replace('/', '_');
            File cached = new File(dir, cacheKey);

            // 1. try to fetch fresh copy from the live site
            byte[] fresh = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(LIVE + (path.equals("/") ? "/" : path));
                conn = (HttpURLConnection) url.openConnection();
                // Bounds how long a page load waits before falling back: 3.5 s to connect and 6 s
                // per read.
                conn.setConnectTimeout(3500);
                conn.setReadTimeout(6000);
                conn.setRequestProperty("Cache-Control", "no-cache");
                // Only status 200 counts; any other status or an exception leaves fresh null and
                // leads to the saved copy.
                if (conn.getResponseCode() == 200) fresh = readAll(conn.getInputStream());
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }

            if (fresh != null && fresh.length > 0) {
                // 2. for index.html: carry over the block the bridge inserts right after <head>
                byte[] toServe = null;
                if (isIndex) {
                    String freshHtml = new String(fresh, StandardCharsets.UTF_8);
                    if (freshHtml.contains("<head>")) {
                        // the inserted block is what the bridge-served index has beyond the asset index
                        byte[] servedRaw = readAll(super.shouldInterceptRequest(view, req).getData());
                        byte[] assetRaw = readAll(ctx.getAssets().open("public/index.html"));
                        String servedHtml = new String(servedRaw, StandardCharsets.UTF_8);
                        String assetHtml = new String(assetRaw, StandardCharsets.UTF_8);
                        int headEnd = assetHtml.indexOf("<head>") + 6;
                        int injectLen = servedHtml.length() - assetHtml.length();
                        // When no block fits, toServe stays null. The fresh index is then neither
                        // saved nor served, and the saved copy is used.
                        if (injectLen > 0 && servedHtml.length() >= headEnd + injectLen) {
                            String inject = servedHtml.substring(headEnd, headEnd + injectLen);
                            int freshHeadEnd = freshHtml.indexOf("<head>") + 6;
                            String merged = freshHtml.substring(0, freshHeadEnd) + inject + freshHtml.substring(freshHeadEnd);
                            toServe = merged.getBytes(StandardCharsets.UTF_8);
                        }
                    }
                } else {
                    toServe = fresh;
                }
                // 3. persist the fresh copy and serve it
                if (toServe != null) {
                    try {
                        // A failed write still serves the fresh bytes; only the later offline
                        // fallback misses them.
                        FileOutputStream out = new FileOutputStream(cached);
                        out.write(toServe);
                        out.close();
                    } catch (Exception ignored) {}
                    return resp(path, toServe);
                }
            }

            // 4. offline / fetch failed: locally cached bundle when available.
            if (cached.exists() && cached.length() > 0) {
                // Reached only for a non-empty saved file; a zero-length file falls through to the
                // bundled asset.
                byte[] offline = readAll(new FileInputStream(cached));
                return resp(path, offline);
            }
        } catch (Exception e) {
            // fall through to default asset-server behavior on any unexpected error
        }
        // Reached when the fetch failed with no saved copy, and after any exception, including one
        // from the index merge.
        return super.shouldInterceptRequest(view, req);
    }
}
