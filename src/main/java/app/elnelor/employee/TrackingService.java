/*
 * Runs as a foreground service while tracking is on and does its work on one handler thread.
 * Location callbacks are delivered on that thread's looper and a tick re-posts itself every 30
 * seconds, so tick and onLocationChanged never run at once. Fixes are throttled, stored in
 * TrackStore and replayed to the server in batches. The tick also polls notifications and
 * reconciles the on/off state and interval with the server, stopping the service when tracking is
 * off.
 */
package app.elnelor.employee;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GPS / location tracking while on shift: records a position every
 * {@code track_interval_sec} and replays unsent fixes to /api/m/track-batch.
 * A mock-location fix is flagged best-effort and reported.
 */
public class TrackingService extends Service implements LocationListener {

  static final int NOTIF_ID = 4711;
  /**
   * Static so isRunning answers from anywhere; volatile because it is set on one thread and read
   * on the worker.
   */
  private static volatile boolean running = false;

  /**
   * Seconds between recorded fixes, read from preferences on first start; later server values are
   * clamped to 30 to 600.
   */
  private int intervalSec = 60;
  private LocationManager lm;
  /**
   * Millisecond times of the last fix, mock report, status check and notification poll; zero makes
   * each one due on the first tick.
   */
  private long lastPointAt = 0, lastMockReport = 0, lastStatusAt = 0, lastNotifAt = 0;
  private HandlerThread thread;
  private Handler handler;

  // Static entry points for tasks posted to the worker handler.
  public static void runTick(TrackingService service) { service.tick(); }

  public static void runStartUpdates(TrackingService service) { service.startUpdates(); }

  public static void runShutdownWorker(TrackingService service) { service.shutdownWorker(); }

  public static boolean isRunning() { return running; }

  @Override public void onCreate() {
    super.onCreate();
    AppNotifier.channels(this);
    thread = new HandlerThread("tc-tracking");
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      if (Build.VERSION.SDK_INT >= 29)
        ForegroundStarter.startForeground(this, buildNotification());
      else
        startForeground(NOTIF_ID, buildNotification());
    } catch (Throwable t) {
      // The foreground start was rejected; stop cleanly.
      stopSelf();
      return START_NOT_STICKY;
    }
    // Repeated start commands only re-post the notification; the interval and the worker tasks are
    // set up once per running period.
    if (!running) {
      running = true;
      SharedPreferences sp = TrackControl.prefs(this);
      intervalSec = sp.getInt("track_interval_sec", 60);
      handler.post(new TrackingTask(this, 2));
      handler.postDelayed(new TrackingTask(this, 3), 5_000);
    }
    return START_STICKY; // Android restarts us if killed
  }

  @SuppressWarnings("deprecation")
  private Notification buildNotification() {
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? NotificationHelper.trackingBuilder(this) : new Notification.Builder(this);
    return b.setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("ElneLor is tracking your location")
        .setContentText("You are clocked in. Tracking stops when you clock out.")
        .setOngoing(true)
        .setContentIntent(AppNotifier.openApp(this, "/m", 1))
        .build();
  }

  @Override public void onDestroy() {
    // Cleared first so a tick already queued returns without re-posting itself, which ends the 30
    // second loop.
    running = false;
    try { if (lm != null) lm.removeUpdates(this); } catch (Throwable ignored) {}
    // The final worker task is queued behind anything already posted, because the handler thread
    // keeps running after the service is destroyed.
    handler.post(new TrackingTask(this, 0));
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  private void startUpdates() {
    try {
      lm = (LocationManager) getSystemService(LOCATION_SERVICE);
      long intervalMs = intervalSec * 1000L;
      for (String provider : new String[] { LocationManager.GPS_PROVIDER,
                                            LocationManager.NETWORK_PROVIDER }) {
        try {
          // Providers the device lacks are skipped, and a missing permission or an unknown
          // provider is ignored per provider; updates use a 50 m minimum distance and arrive on
          // the worker looper.
          if (lm.getProvider(provider) != null)
            lm.requestLocationUpdates(provider, intervalMs, 50f, this, thread.getLooper());
        } catch (SecurityException | IllegalArgumentException ignored) {}
      }
    } catch (Throwable ignored) {}
  }

  // ---------- Periodic worker ----------

  private void tick() {
    // Once running is false the tick neither works nor reschedules.
    if (!running) return;
    long now = System.currentTimeMillis();
    try {
    // Record the freshest known position on the configured cadence.
    if (now - lastPointAt >= intervalSec * 1000L) {
      Location best = null;
      for (String provider : new String[] { LocationManager.GPS_PROVIDER,
                                            LocationManager.NETWORK_PROVIDER }) {
        try {
          Location l = lm.getLastKnownLocation(provider);
          if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        } catch (Throwable ignored) {}
      }
      // Only a fix younger than two intervals is kept: at 60 s that is 120000 ms.
      if (best != null && now - best.getTime() < intervalSec * 2000L)
        record(best, now);
    }
    upload();

    // Poll notifications: slower when push is healthy, faster when degraded.
    if (now - lastNotifAt >= (Push.healthy(this) ? 15 * 60_000L : 60_000L)) {
      lastNotifAt = now;
      AppNotifier.poll(this);
    }

    // Reconcile the tracking state and interval from the server every 5 min.
    if (now - lastStatusAt >= 5 * 60_000L) {
      lastStatusAt = now;
      JSONObject st = TrackControl.status(this);
      if (st != null && st.has("ok")) {
        // tracking takes priority, falling back to on_shift and then to false.
        boolean on = st.optBoolean("tracking", st.optBoolean("on_shift", false));
        // Clamped to 30 to 600 s: 5 becomes 30, 900 becomes 600, and a missing value keeps the
        // current one.
        int iv = Math.max(30, Math.min(600, st.optInt("track_interval_sec", intervalSec)));
        TrackControl.prefs(this).edit().putBoolean("tracking", on)
            .putInt("track_interval_sec", iv).apply();
        // Pending points are pushed once more before stopping, and returning here skips the
        // reschedule.
        if (!on) { upload(); stopSelf(); return; }
        if (iv != intervalSec) {
          intervalSec = iv;
          // Updates are registered again so the providers use the new interval.
          try { lm.removeUpdates(this); } catch (Throwable ignored) {}
          startUpdates();
        }
      }
    }
    } catch (Throwable ignored) {}
    // Self-rescheduling 30 s loop that re-evaluates the (possibly updated) intervalSec.
    handler.postDelayed(new TrackingTask(this, 1), 30_000);
  }

  private void record(Location l, long now) {
    // Set before storing, so the half-interval throttle in onLocationChanged counts this fix even
    // if the store fails.
    lastPointAt = now;
    boolean mock = isMock(l);
    // Uses the fix time unless it is zero or more than 10 minutes from now: with now 1000000 and
    // fix time 300000 the gap is 700000 ms, so now is used.
    long ts = l.getTime() > 0 && Math.abs(now - l.getTime()) < 600_000 ? l.getTime() : now;
    TrackStore.get(this).add(ts, l.getLatitude(), l.getLongitude(),
        l.hasAccuracy() ? l.getAccuracy() : 0f, mock, mock ? "mock location provider" : "");
    if (mock && now - lastMockReport > 600_000) { // report at most every 10 min
      lastMockReport = now;
      try {
        JSONObject o = new JSONObject();
        o.put("timestamp", ts);
        o.put("lat", l.getLatitude());
        o.put("lng", l.getLongitude());
        o.put("mock_app", "mock location provider");
        o.put("device", Api.device());
        int code = Api.call(this, "POST", "/api/m/mock-event", o).code;
        if (code < 200 || code >= 500) lastMockReport = 0; // retry on the next mock fix
      } catch (Exception ignored) {}
    }
    // A mock fix is uploaded at once rather than waiting for the next tick.
    if (mock) upload();
  }

  public static boolean isMock(Location l) {
    if (l == null) return false;
    return Build.VERSION.SDK_INT >= 31 ? l.isMock() : l.isFromMockProvider();
  }

  @Override public void onLocationChanged(Location l) {
    // Capture once half the interval has passed, or at once for a mock fix.
    long now = System.currentTimeMillis();
    // At 60 s the throttle is 30000 ms, so callbacks can record up to twice per interval.
    if (now - lastPointAt >= intervalSec * 500L || isMock(l)) record(l, now);
  }
  @Override public void onProviderDisabled(String p) { GpsEvents.check(); }
  @Override public void onProviderEnabled(String p) {}
  @Override @SuppressWarnings("deprecation")
  public void onStatusChanged(String p, int s, Bundle e) {}

  private void shutdownWorker() {
    upload();
    // quitSafely still runs messages that are already due but drops later ones, so pending delayed
    // ticks never fire.
    thread.quitSafely();
  }

  /** Replay pending points in batches; delete only server-confirmed ones. */
  private void upload() {
    TrackStore store = TrackStore.get(this);
    // At most 20 rounds of 200 points, up to 4000 per call. The loop stops on an empty batch, a
    // non-200 reply or any exception, leaving unsent rows for a later call.
    for (int round = 0; round < 20; round++) {
      Object[] b = store.batch(200);
      JSONArray arr = (JSONArray) b[1];
      if (arr.length() == 0) return;
      try {
        JSONObject body = new JSONObject();
        body.put("points", arr);
        body.put("device", Api.device());
        int code = Api.call(this, "POST", "/api/m/track-batch", body).code;
        // b[0] is the boxed highest row number from batch, so only the rows just sent are deleted.
        if (code == 200) store.deleteUpTo((Long) b[0]); else return; // outage -> keep, retry
      } catch (Exception ignored) { return; }
    }
  }
}
