/*
 * Decides from the server's status whether TrackingService should run, and stores that choice in
 * the shared "tc" preferences. sync fetches /api/m/status, updates the stored "tracking" flag and
 * polling interval, starts or stops the service, and then re-arms the repeating alarm. syncAsync
 * runs the same steps on a named worker thread. start does nothing without location permission.
 */
package app.elnelor.employee;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import org.json.JSONObject;

/**
 * Starts and stops shift tracking according to /api/m/status.
 */
public final class TrackControl {
    private TrackControl() {}

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("tc", Context.MODE_PRIVATE);
    }

    public static boolean locationPermission(Context c) {
        // Either fine or coarse location is enough.
        return c.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                || c.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public static JSONObject status(Context c) {
        // Only the parsed body is returned; the status code is discarded.
        return Api.call(c, "GET", "/api/m/status", null).json;
    }

    public static void start(Context c) {
        if (!locationPermission(c)) return;
        try {
            Intent i = new Intent(c, TrackingService.class);
            // From API 26 a service launched this way must use startForegroundService. Any failure
            // to start is swallowed silently.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
        } catch (Throwable ignored) {}
    }

    public static void stop(Context c) {
        try { c.stopService(new Intent(c, TrackingService.class)); } catch (Throwable ignored) {}
    }

    /**
     * Poll server, start/stop service. Returns whether tracking should be on after sync.
     */
    public static boolean sync(Context c) {
        SharedPreferences p = prefs(c);
        Api.Res r = Api.call(c, "GET", "/api/m/status", null);
        // Starts from the last stored choice, so network errors or other codes such as 500 keep
        // tracking as it was.
        boolean want = p.getBoolean("tracking", false);
        if (r.code == 200 && r.json != null) {
            // The "tracking" key wins, then "on_shift", then false. The interval is clamped to
            // 30..600 seconds: 10 becomes 30, a missing value gives 60, and 900 becomes 600.
            want = r.json.optBoolean("tracking", r.json.optBoolean("on_shift", false));
            p.edit().putBoolean("tracking", want)
              .putInt("track_interval_sec", Math.max(30, Math.min(600, r.json.optInt("track_interval_sec", 60)))).apply();
        } else if (r.code == 401 || r.code == 403) {
            /* Session gone — stop tracking. */
            want = false;
            p.edit().putBoolean("tracking", false).apply();
        }
        if (want) start(c); else stop(c);
        // The alarm is re-armed after every sync, whatever the outcome.
        scheduleAlarm(c);
        return want;
    }

    public static void syncAsync(Context c) {
        // The application context lets the thread outlive any calling activity without holding it.
        final Context app = c.getApplicationContext();
        new Thread(new CallbackTask(1, app), "tc-track-sync").start();
    }

    public static void runSyncNow(Context c) { sync(c); }

    /** Repeating 15-minute alarm that wakes AlarmReceiver. */
    public static void scheduleAlarm(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // Fixed request code 7 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so repeated
            // calls replace the alarm instead of stacking new ones. The first inexact firing comes
            // about 15 minutes after the call.
            PendingIntent pi = PendingIntent.getBroadcast(c, 7, new Intent(c, AlarmReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 15 * 60_000L, 15 * 60_000L, pi);
        } catch (Throwable ignored) {}
    }
}
