/*
 * Wraps HttpURLConnection for the app's JSON calls, multipart uploads and file downloads. Every
 * JSON call is built by open, which sets timeouts, the JSON Accept header and, when present, the
 * bearer token and device header. Every JSON call then ends in response, which reads the body
 * whatever the status and returns a JSONObject with the HTTP status added under _http_status.
 * Callers check that key for non-2xx replies, because response does not throw for them. download
 * alone bypasses open: it sends no credentials and writes raw bytes to a file.
 */
package uk.lornenia.mobile;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Api {
    /**
     * Default timeouts are 15 s to connect and 25 s per read.
     */
    private static HttpURLConnection open(String url, String method, String token, String deviceId) throws Exception {
        return open(url, method, token, deviceId, 15000, 25000);
    }

    /**
     * Only configures the connection; nothing is sent until a caller writes a body or asks for the
     * response code, so callers can still add headers or enable output afterwards.
     */
    private static HttpURLConnection open(String url, String method, String token, String deviceId, int connectTimeout, int readTimeout) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestProperty("Accept", "application/json");
        // A null or empty token or device id leaves that header out entirely, so the same helper
        // serves unauthenticated calls.
        if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (deviceId != null && !deviceId.isEmpty()) connection.setRequestProperty("X-LorneNia-Device", deviceId);
        return connection;
    }

    private static JSONObject response(HttpURLConnection connection) throws Exception {
        // getResponseCode sends the request, including any body already written, and blocks for
        // the status; connection failures and timeouts surface here as exceptions.
        int status = connection.getResponseCode();
        // Non-2xx bodies come from the error stream, since getInputStream throws for them;
        // getErrorStream can return null when there is no body, hence the null check below.
        InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
        StringBuilder text = new StringBuilder();
        if (stream != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                // Lines are joined without separators, which keeps JSON valid but drops the
                // newlines from plain-text bodies.
                String line;
                while ((line = reader.readLine()) != null) text.append(line);
            }
        }
        JSONObject json;
        try {
            // An empty body becomes an empty object, so a 204 reply still yields an object holding
            // only _http_status 204.
            json = text.length() == 0 ? new JSONObject() : new JSONObject(text.toString());
        } catch (Exception ignored) {
            // Text that is not JSON, such as an HTML error page, is kept verbatim under message
            // instead of failing the call.
            json = new JSONObject().put("message", text.toString());
        }
        // Put last, so it overwrites any _http_status key present in the server's own JSON.
        json.put("_http_status", status);
        return json;
    }

    static JSONObject get(String url, String token, String deviceId) throws Exception {
        return response(open(url, "GET", token, deviceId));
    }

    /**
     * Fails after about 3 s when connecting or 5 s waiting on a read, versus 15 s and 25 s in get.
     */
    static JSONObject getFast(String url, String token, String deviceId) throws Exception {
        // Shorter timeouts than the default requests.
        return response(open(url, "GET", token, deviceId, 3000, 5000));
    }

    /**
     * The body is serialized once to UTF-8 and written in full, and the try-with-resources closes
     * the stream, before response reads the status.
     */
    static JSONObject post(String url, JSONObject body, String token, String deviceId) throws Exception {
        HttpURLConnection connection = open(url, "POST", token, deviceId);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream stream = connection.getOutputStream()) { stream.write(bytes); }
        return response(connection);
    }

    /**
     * Streams thread_key and body text fields, then an optional chat_file part copied from the
     * content URI; null text values are sent as empty fields rather than left out.
     */
    static JSONObject postMultipart(
        Context context,
        String url,
        String token,
        String deviceId,
        String threadKey,
        String body,
        Uri fileUri,
        String fileName,
        String mimeType
    ) throws Exception {
        // The timestamp makes the boundary differ per request; the same string must appear in the
        // header and in every delimiter written below.
        String boundary = "----LorneNiaChat" + System.currentTimeMillis();
        HttpURLConnection connection = open(url, "POST", token, deviceId);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        try (OutputStream stream = connection.getOutputStream()) {
            writeField(stream, boundary, "thread_key", threadKey == null ? "" : threadKey);
            writeField(stream, boundary, "body", body == null ? "" : body);
            if (fileUri != null) {
                // Quotes are removed because the name sits inside a quoted filename parameter; a
                // blank name becomes attachment.
                String safeName = fileName == null || fileName.trim().isEmpty() ? "attachment" : fileName.replace("\"", "");
                String safeMime = mimeType == null || mimeType.trim().isEmpty() ? "application/octet-stream" : mimeType;
                stream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                stream.write(("Content-Disposition: form-data; name=\"chat_file\"; filename=\"" + safeName + "\"\r\n").getBytes(StandardCharsets.UTF_8));
                stream.write(("Content-Type: " + safeMime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                try (InputStream input = context.getContentResolver().openInputStream(fileUri)) {
                    // When the resolver returns null the part is still sent, empty, so the upload
                    // goes ahead with a zero-byte file.
                    if (input != null) {
                        byte[] buffer = new byte[16384];
                        int read;
                        while ((read = input.read(buffer)) != -1) stream.write(buffer, 0, read);
                    }
                }
                // CRLF ends the file content before the next delimiter.
                stream.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The closing delimiter carries a trailing double dash and must be the last thing
            // written.
            stream.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return response(connection);
    }


    /**
     * Same wire format as postMultipart but with one required profile_photo part; an unopenable
     * URI or an oversized file aborts with an exception that carries a readable message.
     */
    static JSONObject postProfilePhoto(
        Context context,
        String url,
        String token,
        String deviceId,
        Uri fileUri,
        String fileName,
        String mimeType
    ) throws Exception {
        String boundary = "----LorneNiaProfile" + System.currentTimeMillis();
        HttpURLConnection connection = open(url, "POST", token, deviceId);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        try (OutputStream stream = connection.getOutputStream()) {
            String safeName = fileName == null || fileName.trim().isEmpty() ? "profile.jpg" : fileName.replace("\"", "");
            String safeMime = mimeType == null || mimeType.trim().isEmpty() ? "image/jpeg" : mimeType;
            stream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            stream.write(("Content-Disposition: form-data; name=\"profile_photo\"; filename=\"" + safeName + "\"\r\n").getBytes(StandardCharsets.UTF_8));
            stream.write(("Content-Type: " + safeMime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            try (InputStream input = context.getContentResolver().openInputStream(fileUri)) {
                if (input == null) throw new Exception("Selected photo could not be opened.");
                byte[] buffer = new byte[16384];
                int read;
                long written = 0;
                while ((read = input.read(buffer)) != -1) {
                    written += read;
                    // Checked before each write, so exactly 8 MiB (8,388,608 bytes) passes and one
                    // byte more throws; the request is then abandoned without reading any
                    // response.
                    if (written > 8L * 1024L * 1024L) throw new Exception("Profile photo must be 8 MB or smaller.");
                    stream.write(buffer, 0, read);
                }
            }
            stream.write("\r\n".getBytes(StandardCharsets.UTF_8));
            stream.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return response(connection);
    }

    /**
     * Fetches a file without Authorization or device headers, writes it to file and returns the
     * byte count; a non-2xx status, an oversized body or a length mismatch throws
     * IllegalStateException.
     */
    static long download(String url, File file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        // HttpURLConnection follows redirects only within one protocol; a redirect from http to
        // https or back returns its 3xx status, which fails the status check below.
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream,*/*");

        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new IllegalStateException("Update download failed (HTTP " + status + ").");
        }

        // Returns -1 when the reply has no Content-Length, as with chunked transfer, and that
        // skips the completeness check at the end.
        long declaredSize = connection.getContentLengthLong();
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("Update folder could not be created.");
        }
        long written = 0L;
        // Passing false truncates any older file at the same path.
        try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(file, false)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) {
                written += read;
                // Caps the body at 200 MiB even when no length was declared; throwing here leaves
                // the partial file on disk.
                if (written > 200L * 1024L * 1024L) {
                    throw new IllegalStateException("Update package is unexpectedly large.");
                }
                output.write(buffer, 0, read);
            }
            output.flush();
        }
        // For example, a declared length of 1000 when the connection closes after 900 bytes ends
        // the read loop normally, and only this test catches it.
        if (declaredSize > 0 && written != declaredSize) {
            throw new IllegalStateException("Update download was incomplete.");
        }
        return written;
    }

    /**
     * Writes one text part as delimiter, disposition header, blank line, value and CRLF; the name
     * is inserted unescaped, so callers pass fixed field names.
     */
    private static void writeField(OutputStream stream, String boundary, String name, String value) throws Exception {
        stream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        stream.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        stream.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        stream.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
