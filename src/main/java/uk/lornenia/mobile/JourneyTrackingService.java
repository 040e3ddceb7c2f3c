/*
 * Shares the driver's GPS position for one job while a foreground notification is shown.
 * startIntent packs the job id as a string extra. onStartCommand goes foreground, checks the
 * fine-location permission and AppState.active, then asks for GPS fixes on the main looper and
 * arms a four-hour stop. Each fix is posted off the main thread by a single-thread executor, and a
 * 401, 403 or 410 reply schedules stopSelf back on the main handler. onDestroy undoes the timer,
 * the location updates, the notification and the executor.
 */
package uk.lornenia.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The On My Way journey: a visible foreground location service that posts each GPS fix for one
 * assignment and stops when the driver arrives, the journey ends (410), access is revoked
 * (401/403) or the safety timeout is reached.
 */
public final class JourneyTrackingService extends Service implements LocationListener {
    private static final String EXTRA_ASSIGNMENT_ID = "assignment_id";
    private static final int NOTIFICATION_ID = 0x4A000001;
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms, which is four hours after the latest start command.
     */
    private static final long SAFETY_TIMEOUT_MS = 4L * 60L * 60L * 1000L;

    /**
     * One worker thread, so location posts go out one at a time in the order the fixes arrived.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single Runnable instance so that removeCallbacks can find and cancel the pending
     * stop.
     */
    private final Runnable timeout = this::stopSelf;
    private AppState state;
    private String assignmentId = "";

    static Intent startIntent(Context context, int jobId) {
        return new Intent(context, JourneyTrackingService.class).putExtra(EXTRA_ASSIGNMENT_ID, String.valueOf(jobId));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty id; an intent without the extra gives null from
        // getStringExtra.
        assignmentId = intent == null ? "" : intent.getStringExtra(EXTRA_ASSIGNMENT_ID);
        Notification notification = new Notification.Builder(this, PushSupport.CHANNEL_JOBS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("On My Way")
                .setContentText("LorneNia is sharing your location for job " + assignmentId + ".")
                .setOngoing(true)
                .build();
        // The service goes foreground before the checks below, so it does so even when it then
        // stops at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        state = new AppState(this);
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || !state.active()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Fixes arrive at most every 10 seconds or 10 metres and are delivered on the main looper,
        // so onLocationChanged runs on the main thread.
        getSystemService(LocationManager.class).requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 10f, this, Looper.getMainLooper());
        // A repeated start command restarts the four-hour countdown rather than adding a second
        // one.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, SAFETY_TIMEOUT_MS);
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The id is read on the main thread, so each post carries the job that was current when
        // its fix arrived.
        String job = assignmentId;
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("assignment_id", job)
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude())
                        .put("accuracy", location.getAccuracy())
                        .put("recorded_at", location.getTime());
                int code = Api.post(state.apiBase() + "/journey/location", body, state.sessionToken(), state.deviceId()).optInt("_http_status");
                // Only these three codes stop the journey; other codes, and a missing status that
                // optInt reads as 0, keep it running.
                if (code == 401 || code == 403 || code == 410) {
                    // stopSelf is posted back to the main thread rather than called from the
                    // worker.
                    handler.post(this::stopSelf);
                }
            } catch (Exception ignored) {
                // A fix that cannot be sent is dropped; the next one is tried.
            }
        });
    }

    // Android 8-10 still call these; they have no default there.
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}

    @Override
    public void onDestroy() {
        handler.removeCallbacks(timeout);
        // Location updates are removed before the executor is shut down; shutdownNow also attempts
        // to interrupt a post in progress.
        getSystemService(LocationManager.class).removeUpdates(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Binding gets no binder.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
