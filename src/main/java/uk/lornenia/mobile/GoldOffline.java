/*
 * Rewrites a qualifying portal launcher URL to a fixed local index page on the same https origin
 * and answers the WebView's requests for that page and three assets from the bundled assets.
 * launchUrl builds the rewritten URL, isLaunchPage recognises it, and response serves files only
 * when a request matches the current launch URL; all other requests get null and load from the
 * network. directOnlineRetry returns the unchanged online launcher URL with a confirmation
 * parameter added.
 */
package uk.lornenia.mobile;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.util.Collections;

/** Builds only the WebView's Daily Hub launcher URL and serves its offline app. Other pages load normally. */
final class GoldOffline {
    private static final String ORIGIN = "https://portal.example";
    private static final String PATH = "/__lornenia_native_offline__/";
    private static final String INDEX = PATH + "index.html";
    private GoldOffline() {}
    /**
     * Requires https, a hierarchical URI and the exact portal host, bare or with port 443; any
     * other port, scheme or subdomain is rejected.
     */
    static boolean isLorneNia(Uri uri) {
        if (uri == null || !uri.isHierarchical() || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        String authority = uri.getEncodedAuthority();
        return "portal.example".equalsIgnoreCase(authority) || "portal.example:443".equalsIgnoreCase(authority);
    }
    static Uri launchUrl(String source) {
        Uri uri = Uri.parse(source);
        // Only Daily Hub or LorneNia Control root URLs with a single valid dispatcher map to the offline page.
        if (!isLorneNia(uri) || !"/".equals(uri.getEncodedPath())) return null;
        boolean lorneNiaControl = "1".equals(uri.getQueryParameter("lm_lornenia_control"));
        if (!lorneNiaControl && !"1".equals(uri.getQueryParameter("lm_daily_hub"))) return null;
        String dispatcher = uri.getQueryParameter("dispatcher");
        // Repeated dispatcher parameters are rejected, and the value must be 1 to 100 lowercase
        // letters, digits, underscores or hyphens.
        if (uri.getQueryParameters("dispatcher").size() != 1 || dispatcher == null || !dispatcher.matches("[a-z0-9_-]{1,100}")) return null;
        Uri.Builder builder = Uri.parse(ORIGIN + INDEX).buildUpon().appendQueryParameter("dispatcher", dispatcher);
        if (lorneNiaControl) builder.appendQueryParameter("lm_lornenia_control", "1");
        String token = uri.getQueryParameter("token");
        // A 64-hex-digit token goes into the fragment, which the WebView does not send with
        // requests; any other token is dropped.
        if (token != null && token.matches("[a-fA-F0-9]{64}")) builder.encodedFragment("gold-native=" + token);
        return builder.build();
    }
    static boolean isLaunchPage(Uri uri, String source) {
        if (source == null) return false;
        Uri launch = Uri.parse(source);
        return isLorneNia(launch) && INDEX.equals(launch.getEncodedPath()) && uri.getEncodedQuery() != null && uri.getEncodedQuery().equals(launch.getEncodedQuery());
    }

    static String directOnlineRetry(String source) {
        if (launchUrl(source) == null) return source;
        Uri uri = Uri.parse(source);
        // A URL that already carries the parameter is returned unchanged, so repeated retries add
        // it only once.
        if (uri.getQueryParameter("lmdh_confirm_device") != null) return source;
        return uri.buildUpon().appendQueryParameter("lmdh_confirm_device", "webview").build().toString();
    }
    static WebResourceResponse response(AssetManager assets, Uri launch, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!"GET".equals(request.getMethod()) || !isLorneNia(uri)) return null;
        String path = uri.getEncodedPath(); if (path == null) return null;
        String mime;
        switch (path) {
            case INDEX: mime = "text/html"; break;
            case PATH + "offline.css": mime = "text/css"; break;
            case PATH + "offline.js": mime = "text/javascript"; break;
            case PATH + "manifest.webmanifest": mime = "application/manifest+json"; break;
            default: return null;
        }
        // The index is served only to the main frame and only with the exact query of the current
        // launch URL; assets are served only as subresources with no query.
        if (INDEX.equals(path)) { if (!request.isForMainFrame() || !launch.getEncodedQuery().equals(uri.getEncodedQuery())) return null; }
        else if (request.isForMainFrame() || uri.getEncodedQuery() != null) return null;
        // The asset name is the request path minus the prefix, such as offline.css; a missing
        // asset returns null and the request goes to the network.
        try {
            return new WebResourceResponse(mime, "UTF-8", 200, "OK",
                Collections.singletonMap("Cache-Control", "no-store"),
                assets.open("gold-offline/" + path.substring(PATH.length())));
        } catch (IOException error) { return null; }
    }
}
