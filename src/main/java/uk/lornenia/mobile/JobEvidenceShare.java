/*
 * Prepares a job's Manifest and End-of-Day files for one share: downloads each private evidence
 * file with the portal's cookie as PortalBridge.sharePod does, keeps both in the updates cache
 * folder and returns one ACTION_SEND_MULTIPLE intent that attaches both.
 */
package uk.lornenia.mobile;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
final class JobEvidenceShare {
    private JobEvidenceShare() {}

    /** An https portal URL carrying a non-empty lmdh_driver_private_evidence. */
    static boolean isPrivateStream(String url) {
        // A null URL skips parsing, and the query parameter is read only when
        // GoldOffline.isLorneNia accepts the URI, so a rejected URI, a missing parameter and an
        // empty one all give false.
        Uri uri = url == null ? null : Uri.parse(url);
        String evidence = GoldOffline.isLorneNia(uri) ? uri.getQueryParameter("lmdh_driver_private_evidence") : null;
        return evidence != null && !evidence.isEmpty();
    }

    /** Downloads both files and returns the share intent; any failure throws. */
    static Intent prepare(Context context, String firstUrl, String firstFilename, String firstCookie,
            String secondUrl, String secondFilename, String secondCookie, String caption) throws Exception {
        // save appends each URI as it succeeds, so the first file sits at index 0 and the second
        // at 1; if either download throws, prepare throws before any intent is built.
        ArrayList<Uri> uris = new ArrayList<>();
        String first = save(context, firstUrl, firstFilename, firstCookie, 1, uris);
        String second = save(context, secondUrl, secondFilename, secondCookie, 2, uris);
        String family = first.split("/")[0];
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType(first.equals(second) ? first : second.startsWith(family + "/") ? family + "/*" : "*/*");
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The ClipData repeats both URIs so that the read grant flag added below covers each
        // attached file.
        ClipData clip = ClipData.newUri(context.getContentResolver(), "LorneNia job files", uris.get(0));
        clip.addItem(new ClipData.Item(uris.get(1)));
        share.setClipData(clip);
        share.putExtra(Intent.EXTRA_TEXT, caption);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return share;
    }

    /** Saves one file under cache/updates, adds its FileProvider URI and returns its MIME type. */
    private static String save(Context context, String url, String filename, String cookie, int index,
            ArrayList<Uri> uris) throws Exception {
        File directory = new File(context.getCacheDir(), "updates");
        // The folder is made on demand; an mkdirs failure throws only if the folder still does not
        // exist afterwards.
        if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("Cannot create share cache");
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "POD 12/3.pdf" becomes POD_12_3.pdf; a null or blank name falls back to
        // LorneNia-job-file.
        String safeName = filename == null ? "" : filename.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        // The timestamp and the index keep the two files of one share apart from each other and
        // from the files of earlier shares.
        File output = new File(directory, "job-share-" + System.currentTimeMillis() + "-" + index + "-"
                + (safeName.isEmpty() ? "LorneNia-job-file" : safeName));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("User-Agent", "LorneNiaNative/" + BuildConfig.VERSION_NAME);
            connection.setRequestProperty("Accept", "image/*,application/pdf,*/*;q=0.8");
            // A null or blank cookie sends no Cookie header at all.
            if (cookie != null && !cookie.trim().isEmpty()) connection.setRequestProperty("Cookie", cookie);
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 aborts before anything is written.
            if (status < 200 || status >= 300) throw new IllegalStateException("HTTP " + status);
            // Parameters and case are dropped, so "Image/PNG; charset=x" becomes image/png; a
            // missing header gives an empty type.
            String type = connection.getContentType() == null ? ""
                    : connection.getContentType().split(";", 2)[0].trim().toLowerCase();
            // An HTML reply is refused rather than saved and shared as the file.
            if (type.contains("text/html")) throw new IllegalStateException("server returned HTML instead of file");
            try (InputStream input = connection.getInputStream(); FileOutputStream stream = new FileOutputStream(output)) {
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) stream.write(buffer, 0, read);
            }
            // A zero-length download throws before its URI is added.
            if (output.length() <= 0) throw new IllegalStateException("downloaded file is empty");
            uris.add(FileProvider.getUriForFile(context, "uk.lornenia.mobile.fileprovider", output));
            // An unknown type is reported as application/octet-stream, which prepare then compares
            // like any other type.
            return type.isEmpty() ? "application/octet-stream" : type;
        } finally {
            // The connection is released on success and after every throw above.
            connection.disconnect();
        }
    }
}
