/*
 * Shows the signed-in user's profile photo and lets them replace it, on a screen built entirely in
 * code. onCreate checks that access is active and, if app lock is on, waits for SecureUnlock
 * before showScreen builds the views and starts loadCurrentPhoto. That call fetches the stored
 * photo details and then the image on a single background thread. A pick from the system document
 * picker arrives in onActivityResult, which records the URI, type and display name, previews the
 * image locally and enables Save; uploadSelectedPhoto then posts it. Every background task reports
 * back through runOnUiThread, since it writes to the shared selectedUri, previewImage, statusText
 * and saveButton.
 */
package uk.lornenia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ProfilePhotoActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the reply to the picker started in
     * choosePhoto; results under any other code are ignored.
     */
    private static final int REQUEST_PHOTO = 2501;

    /**
     * One worker thread, so the details fetch, image downloads and uploads run one at a time in
     * the order they were submitted; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private AppState state;
    private LinearLayout root;
    private ImageView previewImage;
    private TextView previewInitials;
    private TextView statusText;
    private Button saveButton;
    /**
     * Picked image waiting to be uploaded: null until a pick succeeds, and null again once that
     * same pick is saved. While it is non-null, downloaded previews are not drawn over the local
     * one.
     */
    private Uri selectedUri;
    /**
     * Name and type sent with the upload when the provider reports none; each pick in
     * onActivityResult sets them again.
     */
    private String selectedName = "profile.jpg";
    private String selectedMime = "image/jpeg";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = new AppState(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        applyOliveNativeBackground();
        // Pads the root by the system bars so the header is not drawn under the status bar.
        applySystemBarInsets();
        setContentView(root);
        // Without active access the screen closes at once, before any content views or network
        // work are set up.
        if (!state.active()) {
            Toast.makeText(this, "LorneNia access is not active on this phone.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // With app lock on, the screen is built only after SecureUnlock reports success. Both
        // callbacks are wrapped in runOnUiThread so views are touched on the main thread whatever
        // thread calls them.
        if (state.appLockEnabled()) {
            SecureUnlock.authenticate(this,
                    () -> runOnUiThread(this::showScreen),
                    () -> runOnUiThread(() -> {
                        Toast.makeText(this, "LorneNia profile remains locked.", Toast.LENGTH_LONG).show();
                        finish();
                    }));
        } else {
            showScreen();
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running fetch or upload and drops any queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest whole pixel; for
     * example 16 at density 2.75 gives 44.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void applyOliveNativeBackground() {
        // If loading the background image throws, the root gets a solid dark colour instead.
        try {
            BitmapDrawable drawable = new BitmapDrawable(
                    getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.lmdh_native_olive_network_bg));
            drawable.setGravity(Gravity.FILL);
            root.setBackground(drawable);
        } catch (Exception ignored) {
            root.setBackgroundColor(Color.rgb(20, 24, 14));
        }
    }

    private void applySystemBarInsets() {
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            final int top;
            final int bottom;
            // API 30 and later read the system-bar insets through WindowInsets.Type; older
            // versions use the system-window inset getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
                top = systemBars.top;
                bottom = systemBars.bottom;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            // Only top and bottom are padded, and the insets are returned unchanged rather than
            // consumed.
            view.setPadding(0, top, 0, bottom);
            return insets;
        });
    }

    /**
     * Shared factory for light text on the dark background with dp padding. The size is in scaled
     * pixels, the unit setTextSize(float) uses.
     */
    private TextView text(String value, int size, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(value);
        textView.setTextSize(size);
        textView.setTextColor(Color.rgb(248, 250, 252));
        textView.setPadding(dp(16), dp(9), dp(16), dp(9));
        if (bold) textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return textView;
    }

    /**
     * Rounded dark button with a 1 dp orange border; the back button in showScreen replaces this
     * background with a transparent one.
     */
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

    /**
     * Builds up to two uppercase initials from the first letters of whitespace-separated words.
     * For example " north east depot " gives "NE", and null, blank or letterless input falls back
     * to "LM".
     */
    private String initials(String name) {
        String clean = name == null ? "" : name.trim();
        if (clean.isEmpty()) return "LM";
        String[] parts = clean.split("\\s+");
        StringBuilder output = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                output.append(Character.toUpperCase(part.charAt(0)));
                // Stops after two letters, so longer names still give exactly two.
                if (output.length() >= 2) break;
            }
        }
        return output.length() == 0 ? "LM" : output.toString();
    }

    private void showScreen() {
        // Clears earlier content first, so a second call rebuilds the screen instead of stacking
        // another copy below it.
        root.removeAllViews();
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(8), dp(8), dp(8));
        header.setBackgroundColor(Color.rgb(8, 11, 16));

        Button back = button("‹");
        back.setTextSize(28);
        back.setTextColor(Color.WHITE);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setOnClickListener(view -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(56), dp(50)));
        TextView title = text("Profile photo", 19, true);
        title.setTextColor(Color.WHITE);
        // Zero width with weight 1 lets the title take all the space left beside the fixed 56 dp
        // back button.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(14), dp(16), dp(26));
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        content.addView(text("Your LorneNia photo", 24, true));
        content.addView(text("This photo is used in LorneNia Chat and beside your messages. Every Owner, Operations Manager and Driver can change only their own profile photo.", 14, false));

        FrameLayout photoFrame = new FrameLayout(this);
        // A 132 dp circle: with the 4 dp padding set below, the orange oval background shows as a
        // ring around the child views.
        LinearLayout.LayoutParams photoLp = new LinearLayout.LayoutParams(dp(132), dp(132));
        photoLp.gravity = Gravity.CENTER_HORIZONTAL;
        photoLp.setMargins(0, dp(14), 0, dp(12));
        photoFrame.setLayoutParams(photoLp);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.rgb(255, 121, 0));
        photoFrame.setBackground(ring);
        photoFrame.setPadding(dp(4), dp(4), dp(4), dp(4));

        GradientDrawable initialsBackground = new GradientDrawable();
        initialsBackground.setShape(GradientDrawable.OVAL);
        initialsBackground.setColor(Color.rgb(15, 23, 42));
        // The initials sit underneath and stay visible until a local or remote preview makes
        // previewImage visible on top of them.
        previewInitials = text(initials(state.name()), 30, true);
        previewInitials.setGravity(Gravity.CENTER);
        previewInitials.setTextColor(Color.WHITE);
        previewInitials.setPadding(0, 0, 0, 0);
        previewInitials.setBackground(initialsBackground);
        photoFrame.addView(previewInitials, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        previewImage = new ImageView(this);
        previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable imageMask = new GradientDrawable();
        imageMask.setShape(GradientDrawable.OVAL);
        imageMask.setColor(Color.rgb(226, 232, 240));
        previewImage.setBackground(imageMask);
        // Clipping to the oval background's outline keeps the center-cropped photo round.
        previewImage.setClipToOutline(true);
        // Hidden until a bitmap is decoded, so the initials show first.
        previewImage.setVisibility(View.GONE);
        photoFrame.addView(previewImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(photoFrame);

        TextView name = text(state.name(), 18, true);
        name.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(name);
        TextView role = text(roleLabel(state.role()), 14, false);
        role.setGravity(Gravity.CENTER_HORIZONTAL);
        role.setTextColor(Color.rgb(100, 116, 139));
        content.addView(role);
        statusText = text("Loading current photo…", 13, false);
        statusText.setGravity(Gravity.CENTER_HORIZONTAL);
        statusText.setTextColor(Color.rgb(100, 116, 139));
        content.addView(statusText);

        Button choose = button("Choose / Change photo");
        choose.setOnClickListener(view -> choosePhoto());
        LinearLayout.LayoutParams chooseLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58));
        chooseLp.setMargins(0, dp(14), 0, dp(6));
        content.addView(choose, chooseLp);

        saveButton = button("Save profile photo");
        // Save stays disabled until onActivityResult records a pick.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(view -> uploadSelectedPhoto());
        LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58));
        saveLp.setMargins(0, dp(4), 0, dp(6));
        content.addView(saveButton, saveLp);

        content.addView(text("JPG, PNG or WebP · maximum 8 MB. Android's secure picker is used, so LorneNia does not need full access to your photo library.", 12, false));

        // Zero height with weight 1 makes the scroll area fill whatever remains below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Started only after statusText and previewImage exist, because its UI callbacks write to
        // them.
        loadCurrentPhoto();
    }

    /**
     * Maps role codes to display text; an unknown or null role shows "LorneNia".
     */
    private String roleLabel(String role) {
        if ("OWNER".equals(role)) return "Owner";
        if ("OPERATIONS_MANAGER".equals(role)) return "Operations Manager";
        if ("DRIVER".equals(role)) return "Driver";
        return "LorneNia";
    }

    private void choosePhoto() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE asks the system picker for an image that can
        // be opened as a stream. The reply comes back to onActivityResult under REQUEST_PHOTO.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, another request code or an empty reply leaves the earlier selection
        // and Save state unchanged.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            selectedUri = data.getData();
            // Asks to keep read access to the URI; a failure is ignored, and the grant that came
            // with this result is used instead.
            try { getContentResolver().takePersistableUriPermission(selectedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
            selectedMime = getContentResolver().getType(selectedUri);
            // A missing or blank type defaults to image/jpeg.
            if (selectedMime == null || selectedMime.trim().isEmpty()) selectedMime = "image/jpeg";
            selectedName = queryName(selectedUri);
            // queryName returns an empty string on any failure, which falls back to profile.jpg.
            if (selectedName.isEmpty()) selectedName = "profile.jpg";
            showLocalPreview(selectedUri);
            statusText.setText("Selected: " + selectedName);
            // Save is enabled even if the local preview could not be decoded, because the upload
            // reads the URI itself.
            saveButton.setEnabled(true);
        }
    }

    /**
     * Reads the provider's display name for the URI. A null or empty cursor, a missing column, a
     * null value or any exception all give an empty string, and the cursor is closed in every
     * case.
     */
    private String queryName(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String value = cursor.getString(index);
                    return value == null ? "" : value;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return "";
    }

    private void showLocalPreview(Uri uri) {
        // Runs on the main thread from onActivityResult. If the stream cannot be opened or
        // decoded, the earlier preview or the initials stay as they are.
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = input == null ? null : BitmapFactory.decodeStream(input);
            if (bitmap != null) {
                previewImage.setImageBitmap(bitmap);
                previewImage.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

    private void loadCurrentPhoto() {
        executor.execute(() -> {
            try {
                // The Api.get reply carries the HTTP status in _http_status; a missing status
                // reads as 0 and fails the same way as any non-2xx code.
                JSONObject response = Api.get(state.apiBase() + "/profile/photo", state.sessionToken(), state.deviceId());
                int code = response.optInt("_http_status");
                // The server's message, or a default, becomes the exception text that the catch
                // shows in statusText.
                if (code < 200 || code >= 300) throw new Exception(response.optString("message", "Profile photo could not be loaded."));
                String avatarUrl = response.optString("avatar_url", "");
                boolean custom = response.optBoolean("custom_photo", false);
                runOnUiThread(() -> {
                    // custom_photo picks the wording. Without a custom photo, a non-empty
                    // avatar_url still counts as a current photo, and an empty one means there is
                    // none.
                    statusText.setText(custom ? "Current LorneNia profile photo" : (avatarUrl.isEmpty() ? "No profile photo yet" : "Current photo from your LorneNia profile"));
                    // Called on the main thread, so the image download is queued on the same
                    // executor behind any work already waiting there.
                    if (!avatarUrl.isEmpty()) loadRemotePreview(avatarUrl);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> statusText.setText(exception.getMessage() == null ? "Could not load profile photo" : exception.getMessage()));
            }
        });
    }

    private void loadRemotePreview(String url) {
        // A reply that arrives after the screen was destroyed starts no new fetch.
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // Downloads the image from the given URL with 10 s connect and read timeouts. A
                // non-2xx status, an undecodable body or any exception just leaves the current
                // preview.
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "LorneNia-Android/1.1.30");
                conn.connect();
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) return;
                try (InputStream input = conn.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    if (bitmap != null) {
                        runOnUiThread(() -> {
                            // A pending local pick wins over the downloaded image, so a photo
                            // chosen while the download ran is not replaced.
                            if (selectedUri == null) {
                                previewImage.setImageBitmap(bitmap);
                                previewImage.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    private void uploadSelectedPhoto() {
        // Does nothing without a pick, for instance after a successful save has cleared it.
        if (selectedUri == null) return;
        // Disabled at once so repeated taps cannot queue a second upload. The selection is copied,
        // so a photo picked during the upload is neither sent in its place nor cleared by it.
        Uri uri = selectedUri; String name = selectedName; String mime = selectedMime;
        saveButton.setEnabled(false);
        statusText.setText("Saving photo…");
        executor.execute(() -> {
            try {
                JSONObject response = Api.postProfilePhoto(
                        this,
                        state.apiBase() + "/profile/photo",
                        state.sessionToken(),
                        state.deviceId(),
                        uri,
                        name,
                        mime
                );
                int code = response.optInt("_http_status");
                // Failures go to the catch, which re-enables Save so the same pick can be retried.
                if (code < 200 || code >= 300) throw new Exception(response.optString("message", "Profile photo could not be saved."));
                String avatarUrl = response.optString("avatar_url", "");
                runOnUiThread(() -> {
                    // Clearing the selection lets the following remote preview replace the local
                    // one. It also makes Save a no-op until a new pick. A newer pick stays.
                    if (selectedUri == uri) {
                        selectedUri = null;
                        saveButton.setEnabled(false);
                    }
                    statusText.setText("Photo saved. It will now appear beside your LorneNia messages.");
                    Toast.makeText(this, "Profile photo updated", Toast.LENGTH_SHORT).show();
                    // With no avatar_url in the reply, the local preview stays on screen.
                    if (!avatarUrl.isEmpty()) loadRemotePreview(avatarUrl);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    saveButton.setEnabled(true);
                    statusText.setText(exception.getMessage() == null ? "Profile photo could not be saved." : exception.getMessage());
                });
            }
        });
    }
}
