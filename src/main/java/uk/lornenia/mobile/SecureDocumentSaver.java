/*
 * Downloads a signed, protected document from the portal host in the background and saves it to
 * the device's Downloads storage, reporting each outcome with a toast. save checks the link
 * against the AppState portal and session on the calling thread, then queues the work on one
 * shared background thread, so downloads run one at a time in request order. download sends the
 * session bearer token, device id and WebView cookies, derives a MIME type and filename from the
 * response headers, and streams the body under a 25 MB cap. On Android 10 and later it writes a
 * pending MediaStore Downloads item; earlier versions write a file in the app's external Downloads
 * directory.
 */
package uk.lornenia.mobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SecureDocumentSaver {
    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes, checked against the declared Content-Length and again
     * against the bytes actually read, since the header can be absent or wrong.
     */
    private static final long MAX_BYTES = 25L * 1024L * 1024L;
    /**
     * A single worker thread shared by every call, so a second save waits in the queue until the
     * first finishes.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private SecureDocumentSaver() {}

    static void save(Activity activity, String url, String filename, String mimeType) {
        // A missing activity or a null or blank URL returns silently, with no toast.
        if (activity == null || url == null || url.trim().isEmpty()) return;
        String safeUrl = url.trim();
        // A blank but non-null filename becomes "", which fallbackFilename later replaces with a
        // default base name.
        String safeFilename = filename == null ? "LorneNia document" : filename.trim();
        String safeMime = mimeType == null ? "" : mimeType.trim();
        AppState state = new AppState(activity);
        // Validation runs before anything is queued, so a rejected link costs no network request.
        if (!isAllowedSecureUrl(state, safeUrl)) {
            Toast.makeText(activity, "This is not a valid protected LorneNia download.", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(activity, "Saving protected document…", Toast.LENGTH_SHORT).show();
        EXECUTOR.execute(() -> download(activity, state, safeUrl, safeFilename, safeMime));
    }

    // Only signed private-stream links over HTTPS on the portal's own host are accepted.
    private static boolean isAllowedSecureUrl(AppState state, String rawUrl) {
        // An inactive session rejects every link before either URL is parsed.
        if (state == null || !state.active()) return false;
        try {
            Uri target = Uri.parse(rawUrl);
            Uri portal = Uri.parse(state.portalUrl());
            if (!"https".equalsIgnoreCase(target.getScheme())) return false;
            String targetHost = normaliseHost(target.getHost());
            String portalHost = normaliseHost(portal.getHost());
            if (targetHost.isEmpty() || !targetHost.equals(portalHost)) return false;
            // The flag must be exactly "1". The signature and expiry only need to be present,
            // because their values are not checked here.
            if (!"1".equals(target.getQueryParameter("lmdh_profile_private_stream"))) return false;
            if (target.getQueryParameter("stream_sig") == null || target.getQueryParameter("stream_exp") == null) return false;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String normaliseHost(String host) {
        String safe = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        return safe.startsWith("www.") ? safe.substring(4) : safe;
    }

    private static String downloadUrl(String rawUrl) {
        Uri uri = Uri.parse(rawUrl);
        // A link that already carries stream_download=1 is returned unchanged. Any other value,
        // such as "0", gets a second stream_download=1 appended, leaving both in the query.
        if ("1".equals(uri.getQueryParameter("stream_download"))) return rawUrl;
        return uri.buildUpon()
                .appendQueryParameter("stream_download", "1")
                .build()
                .toString();
    }

    private static void download(Activity activity, AppState state, String rawUrl, String filename, String hintMime) {
        HttpURLConnection connection = null;
        Uri mediaUri = null;
        try {
            String requestUrl = downloadUrl(rawUrl);
            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(45000);
            connection.setRequestProperty("User-Agent", "LorneNiaNative/1.1.55");
            connection.setRequestProperty("Accept", "application/pdf,image/*,application/octet-stream;q=0.8");
            if (!state.sessionToken().isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + state.sessionToken());
            if (!state.deviceId().isEmpty()) connection.setRequestProperty("X-LorneNia-Device", state.deviceId());
            // Cookies are looked up for the final request URL, so WebView cookies stored for the
            // portal host go with the request.
            String cookie = CookieManager.getInstance().getCookie(requestUrl);
            if (cookie != null && !cookie.trim().isEmpty()) connection.setRequestProperty("Cookie", cookie);
            int code = connection.getResponseCode();
            // Redirects have already been followed, so this code belongs to the last response; any
            // non-2xx code fails the save.
            if (code < 200 || code >= 300) throw new IllegalStateException("Protected download HTTP " + code);
            // getContentLengthLong returns -1 when the length is unknown, which passes this check;
            // copyLimited still enforces the cap.
            long declared = connection.getContentLengthLong();
            if (declared > MAX_BYTES) throw new IllegalStateException("Document exceeds 25 MB");
            String mime = cleanMime(connection.getContentType(), hintMime);
            String serverName = filenameFromDisposition(connection.getHeaderField("Content-Disposition"));
            // A server-supplied name wins and is used as given once sanitised; only the caller's
            // name goes through fallbackFilename and can gain an extension.
            String target = sanitiseFilename(serverName.isEmpty() ? fallbackFilename(filename, mime) : serverName);
            // Example: a Content-Disposition name of only spaces sanitises to "", so the default
            // base name with a MIME-based extension is used.
            if (target.isEmpty()) target = fallbackFilename("LorneNia-document", mime);
            long written;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = activity.getContentResolver();
                // The item stays pending until the whole document has been written.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, target);
                values.put(MediaStore.Downloads.MIME_TYPE, mime);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/LorneNia");
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                mediaUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (mediaUri == null) throw new IllegalStateException("Could not create Downloads item");
                // openOutputStream can return null, which is turned into a failure so the catch
                // below removes the pending item.
                try (InputStream in = connection.getInputStream(); OutputStream out = resolver.openOutputStream(mediaUri, "w")) {
                    if (out == null) throw new IllegalStateException("Could not open Downloads output");
                    written = copyLimited(in, out);
                }
                // An empty body is treated as a failure, and the catch deletes the pending item.
                if (written <= 0L) throw new IllegalStateException("Downloaded document is empty");
                values = new ContentValues();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                // Clearing IS_PENDING makes the finished item visible to other apps.
                resolver.update(mediaUri, values, null, null);
                final String finalTarget = target;
                activity.runOnUiThread(() -> Toast.makeText(activity, "Saved to Downloads/LorneNia: " + finalTarget, Toast.LENGTH_LONG).show());
            } else {
                // This is the app-specific external directory; it is null when shared storage is
                // not available.
                File root = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (root == null) throw new IllegalStateException("Downloads folder unavailable");
                File dir = new File(root, "LorneNia");
                if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("Could not create LorneNia Downloads folder");
                // Existing files are never overwritten; a numbered name is chosen instead.
                File output = uniqueFile(dir, target);
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(output)) {
                    written = copyLimited(in, out);
                } catch (Exception failed) {
                    // A document cut off by the size cap or a dropped connection is not kept.
                    output.delete();
                    throw failed;
                }
                if (written <= 0L) {
                    output.delete();
                    throw new IllegalStateException("Downloaded document is empty");
                }
                final String path = output.getAbsolutePath();
                activity.runOnUiThread(() -> Toast.makeText(activity, "Saved: " + path, Toast.LENGTH_LONG).show());
            }
        } catch (Exception exception) {
            // On Android 10 and later, any failure after the insert deletes the half-written
            // pending item, including the size cap and an empty body.
            if (mediaUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try { activity.getContentResolver().delete(mediaUri, null, null); } catch (Exception ignored) {}
            }
            // The toast shows the thrown message, for example "Protected download HTTP 403".
            String message = exception.getMessage() == null ? "unknown error" : exception.getMessage();
            activity.runOnUiThread(() -> Toast.makeText(activity, "Could not save protected document: " + message, Toast.LENGTH_LONG).show());
        } finally {
            // Runs on both success and failure, so the connection is released either way.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Counts each chunk before writing it, so the chunk that crosses the cap is never written and
     * at most MAX_BYTES bytes reach out. The caller owns and closes both streams.
     */
    private static long copyLimited(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[32768];
        long total = 0L;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            if (total > MAX_BYTES) throw new IllegalStateException("Document exceeds 25 MB");
            out.write(buffer, 0, read);
        }
        out.flush();
        return total;
    }

    private static String cleanMime(String contentType, String hintMime) {
        // Parameters after the first ";" are dropped, so "Application/PDF; charset=binary" becomes
        // "application/pdf".
        String base = contentType == null ? "" : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        // Only PDF and image types are kept. For example, a server type of text/html with a hint
        // of application/pdf gives application/pdf, and if neither qualifies the result is
        // application/octet-stream.
        if ("application/pdf".equals(base) || base.startsWith("image/")) return base;
        String hint = hintMime == null ? "" : hintMime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if ("application/pdf".equals(hint) || hint.startsWith("image/")) return hint;
        return "application/octet-stream";
    }

    private static String filenameFromDisposition(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        try {
            // The extended filename*=UTF-8'' form is tried first and percent-decoded; URLDecoder
            // also turns "+" into a space.
            Matcher m = Pattern.compile("filename\\*=UTF-8''([^;]+)", Pattern.CASE_INSENSITIVE).matcher(value);
            if (m.find()) return URLDecoder.decode(m.group(1), "UTF-8");
        } catch (Exception ignored) {}
        try {
            // Only the quoted form matches, so an unquoted filename=report.pdf yields "".
            Matcher m = Pattern.compile("filename=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE).matcher(value);
            if (m.find()) return m.group(1);
        } catch (Exception ignored) {}
        return "";
    }

    private static String fallbackFilename(String suggested, String mime) {
        String base = suggested == null ? "LorneNia-document" : suggested.trim();
        if (base.isEmpty()) base = "LorneNia-document";
        String lower = base.toLowerCase(Locale.ROOT);
        // A name that already has a known extension is kept. Otherwise one is added from the MIME
        // type: "scan" with image/gif becomes "scan.jpg", while "notes.txt" with application/pdf
        // becomes "notes.txt.pdf".
        if (lower.endsWith(".pdf") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".webp")) return base;
        if ("application/pdf".equals(mime)) return base + ".pdf";
        if ("image/png".equals(mime)) return base + ".png";
        if ("image/webp".equals(mime)) return base + ".webp";
        if (mime != null && mime.startsWith("image/")) return base + ".jpg";
        return base;
    }

    private static String sanitiseFilename(String value) {
        String clean = value == null ? "" : value.trim();
        // Path separators, reserved characters and control characters become "_", so "a/b:c.pdf"
        // becomes "a_b_c.pdf" and "../x" becomes ".._x".
        clean = clean.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        clean = clean.replaceAll("\\s+", " ").trim();
        // The 120-character cut keeps the start of the name, so a long name can lose its
        // extension.
        if (clean.length() > 120) clean = clean.substring(0, 120);
        return clean;
    }

    private static File uniqueFile(File dir, String filename) {
        File direct = new File(dir, filename);
        if (!direct.exists()) return direct;
        // Because dot must be above 0, a name such as ".pdf" is treated as having no extension.
        int dot = filename.lastIndexOf('.');
        String name = dot > 0 ? filename.substring(0, dot) : filename;
        String ext = dot > 0 ? filename.substring(dot) : "";
        // Tries "report (2).pdf" through "report (999).pdf", then falls back to a timestamp
        // suffix.
        for (int i = 2; i < 1000; i++) {
            File candidate = new File(dir, name + " (" + i + ")" + ext);
            if (!candidate.exists()) return candidate;
        }
        return new File(dir, name + "-" + System.currentTimeMillis() + ext);
    }
}
