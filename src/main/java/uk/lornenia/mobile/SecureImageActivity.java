/*
 * Displays one protected image inside the app. onCreate reads the URL and title from the launching
 * intent, names a fresh cache file, and shows the screen either at once or only after the device
 * unlock prompt succeeds. showScreen builds a header with a back button over a scrolling column,
 * then calls load. load downloads on a single background thread through SecurePdfActivity.download
 * and replaces the placeholder with the decoded image, or with the error and a Retry button. Every
 * load shares the cache file and executor, and onDestroy releases both.
 */
package uk.lornenia.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a protected portal image, downloaded as the portal's browser session would fetch it and
 * kept only in the app's private cache while the screen is open, fitted to the screen's width.
 */
public final class SecureImageActivity extends Activity {
    /**
     * With a single thread, a Retry's download queues behind any earlier one instead of writing
     * the same cache file at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private AppState state;
    private LinearLayout root;
    private LinearLayout content;
    private String url;
    private File file;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = new AppState(this);
        url = getIntent().getStringExtra("secure_image_url");
        String title = getIntent().getStringExtra("secure_image_title");
        // nanoTime gives each creation of this screen its own file name, so two open screens never
        // write into one file.
        file = new File(getCacheDir(), "secure-" + System.nanoTime() + ".img");
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        applyOliveNativeBackground();
        setContentView(root);
        // With app lock on, only the background shows until the prompt succeeds; a failure or
        // cancel closes the screen with a toast and load is never reached.
        if (state.appLockEnabled()) {
            SecureUnlock.authenticate(this,
                    () -> runOnUiThread(() -> showScreen(title)),
                    () -> runOnUiThread(() -> {
                        Toast.makeText(this, "Protected image remains locked.", Toast.LENGTH_LONG).show();
                        finish();
                    }));
        } else {
            showScreen(title);
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the worker thread and drops any queued retry; deleting the file
        // then removes the downloaded image from the cache, and a file that was never written is
        // simply not deleted.
        executor.shutdownNow();
        file.delete();
        super.onDestroy();
    }

    /**
     * Converts dp to pixels for this screen, e.g. at density 2.75, dp(16) = 44 and dp(9) =
     * round(24.75) = 25.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void applyOliveNativeBackground() {
        try {
            BitmapDrawable drawable = new BitmapDrawable(
                    getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.lmdh_native_olive_network_bg));
            drawable.setGravity(Gravity.FILL);
            root.setBackground(drawable);
        } catch (Exception ignored) {
            // Used whenever building the image background throws.
            root.setBackgroundColor(Color.rgb(20, 24, 14));
        }
    }

    private TextView text(String value, int size, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(value);
        textView.setTextSize(size);
        textView.setTextColor(Color.rgb(248, 250, 252));
        textView.setPadding(dp(16), dp(9), dp(16), dp(9));
        if (bold) textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return textView;
    }

    private Button button(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.argb(238, 37, 40, 25));
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(1), Color.rgb(255, 121, 0));
        button.setBackground(drawable);
        button.setTextSize(15);
        return button;
    }

    private void showScreen(String title) {
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(8), dp(8), dp(8));
        header.setBackgroundColor(Color.rgb(8, 11, 16));
        Button back = button("‹");
        back.setTextSize(28);
        back.setBackgroundColor(Color.TRANSPARENT);
        // Back only finishes; the cleanup happens in onDestroy.
        back.setOnClickListener(view -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(56), dp(50)));
        // Zero width with weight 1 lets the title take all the width left after the 56dp back
        // button.
        header.addView(text(title == null ? "Protected image" : title, 19, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the scroll view fill the height below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        load();
    }

    /** Downloads and decodes the image; any failure shows its message with Retry. */
    private void load() {
        // Clearing first lets a Retry replace the earlier error text and button.
        content.removeAllViews();
        content.addView(text("Opening protected image…", 15, false));
        executor.execute(() -> {
            try {
                // A null User-Agent keeps download from setting one, and "image" is used in its
                // refusal text, e.g. "The portal refused this image (HTTP 403)."
                SecurePdfActivity.download(state, url, null, file, "image");
                // decodeFile returns null when the bytes are not a decodable image, and that case
                // is turned into an error with its own message.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap == null) throw new Exception("The portal did not send an image.");
                runOnUiThread(() -> {
                    content.removeAllViews();
                    ImageView image = new ImageView(this);
                    image.setAdjustViewBounds(true);
                    // adjustViewBounds with full width and wrap_content height lets the view's
                    // height follow the image's aspect ratio.
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setImageBitmap(bitmap);
                    content.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                });
            } catch (Exception error) {
                // Exceptions without a message get this generic text.
                String message = error.getMessage() == null ? "Could not open the protected image." : error.getMessage();
                runOnUiThread(() -> {
                    content.removeAllViews();
                    content.addView(text(message, 15, false));
                    Button retry = button("Retry");
                    // Retry reruns load from the start, downloading the file again.
                    retry.setOnClickListener(view -> load());
                    content.addView(retry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
                });
            }
        });
    }
}
