/*
 * Tracks whether location is usable (fine or coarse permission granted and the GPS or network
 * provider enabled) and records each on/off change as a JSON event in a queue persisted in the
 * "tc" SharedPreferences. The queue is uploaded one event at a time to the stored base URL plus
 * "/api/m/gps-event". start registers a location-change receiver that calls check and a network
 * callback that posts a task. check compares the state with the last stored one, enqueues on
 * change and calls flush, which starts one background sender at a time. Every queue
 * read-modify-write runs under the class lock so enqueue and sendAll do not lose each other's
 * edits.
 */
package app.elnelor.employee;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GpsEvents {
    private static final String PREFS = "tc";
    private static final String KEY_QUEUE = "gps_event_queue";
    private static final String KEY_LAST = "gps_last_state";
    /**
     * Cap on stored events; the oldest are dropped first when it is exceeded.
     */
    private static final int MAX_QUEUE = 50;
    /**
     * Seven days in milliseconds (604,800,000); older queued events are discarded unsent.
     */
    private static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * True while a sender is in flight; flush sets it atomically and sendQueueThenSchedule clears
     * it, so at most one flush-started sender runs at a time.
     */
    private static final AtomicBoolean SENDING = new AtomicBoolean(false);
    private static Context appContext;
    private static boolean started;
    /**
     * Backoff exponent for retries, reset to 0 once the queue drains.
     */
    private static int retryStep;

    private GpsEvents() { }

    /**
     * Runs a full drain on the caller's thread with blocking HTTP calls, then clears SENDING and
     * schedules a retry if events remain.
     */
    public static void runFlush(final String base, final String cookie) {
        sendQueueThenSchedule(base, cookie);
    }

    public static Handler mainHandler() {
        return MAIN;
    }

    /**
     * Idempotent: only the first call registers anything, and it keeps the application context so
     * the receiver and callback are not tied to an activity.
     */
    public static synchronized void start(final Context context) {
        if (started) return;
        started = true;
        appContext = context.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { check(); }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        f.addAction(LocationManager.MODE_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= 33) NotificationHelper.registerReceiverCompat(appContext, receiver, f);
        else appContext.registerReceiver(receiver, f);
        // A failure to register the network callback is swallowed so the delayed task below is
        // still scheduled.
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) { MAIN.post(new GpsEventTask(2)); }
            });
        } catch (Exception ignored) { }
        MAIN.postDelayed(new GpsEventTask(1), 1500);
    }

    /**
     * Returns quietly before start. Example: stored "" and current "on" stores "on" without an
     * event or flush; stored "" and current "off" queues "off". An unchanged state still flushes
     * so pending events are retried.
     */
    public static void check() {
        Context ctx = appContext;
        if (ctx == null) return;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String cur = gpsOn() ? "on" : "off";
        String last = p.getString(KEY_LAST, "");
        if (cur.equals(last)) {
            flush();
            return;
        }
        p.edit().putString(KEY_LAST, cur).apply();
        // The first observed state is only reported when it is "off".
        if (last.isEmpty() && "on".equals(cur)) return;
        enqueue(cur);
        flush();
    }

    /**
     * Shares the class lock with sendAll's queue edits. Any JSON or storage failure drops this
     * event silently.
     */
    private static synchronized void enqueue(String kind) {
        SharedPreferences p = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray q = new JSONArray(p.getString(KEY_QUEUE, "[]"));
            JSONObject ev = new JSONObject();
            ev.put("kind", kind);
            ev.put("ms", System.currentTimeMillis());
            // The attached position is the newest cached fix, which can be older than the event;
            // without location permission no coordinates are added.
            Location loc = lastKnown();
            if (loc != null) {
                ev.put("lat", round6(loc.getLatitude()));
                ev.put("lng", round6(loc.getLongitude()));
                if (loc.hasAccuracy()) ev.put("acc", Math.round(loc.getAccuracy()));
            }
            q.put(ev);
            // Keeps the newest MAX_QUEUE entries: with 51 events, indices 1 to 50 are copied and
            // the oldest is lost.
            while (q.length() > MAX_QUEUE) {
                JSONArray r = new JSONArray();
                for (int i = q.length() - MAX_QUEUE; i < q.length(); i++) r.put(q.get(i));
                q = r;
            }
            p.edit().putString(KEY_QUEUE, q.toString()).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Every early return happens before SENDING is touched, so a missing base URL or an empty
     * queue never leaves the flag set.
     */
    public static void flush() {
        Context ctx = appContext;
        if (ctx == null) return;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String base = p.getString("base", "");
        if (base == null || base.isEmpty()) return;
        final String q = p.getString(KEY_QUEUE, "[]");
        if (q.equals("[]")) return;
        // The WebView's cookie for the base URL may be null; sendQueueThenSchedule turns null into
        // an empty string, which post then omits.
        final String cookie = CookieManager.getInstance().getCookie(base);
        if (!SENDING.compareAndSet(false, true)) return;
        new Thread(new ServiceTask(base, cookie, 0), "tc-gps-events").start();
    }

    /**
     * The finally block clears SENDING even if sendAll throws; in that case the exception
     * propagates and no retry is scheduled.
     */
    private static void sendQueueThenSchedule(String base, String cookie) {
        boolean more;
        try {
            more = sendAll(base, cookie == null ? "" : cookie);
        } finally {
            SENDING.set(false);
        }
        if (more) {
            // Delay is 15 s doubled per failed round, with the shift capped at 5: steps 0 to 4
            // give 15, 30, 60, 120 and 240 s, and step 5 onward gives 480 s, clamped to 300 s.
            long delay = Math.min(300000L, 15000L << Math.min(retryStep++, 5));
            MAIN.postDelayed(new GpsEventTask(0), delay);
        } else {
            retryStep = 0;
        }
    }

    /**
     * Returns true only when an upload must be retried. Returns false when the queue is empty, or
     * when it cannot be parsed, in which case it is reset to empty. The lock is held only while
     * reading or rewriting the queue, not during the network call.
     */
    private static boolean sendAll(String base, String cookie) {
        SharedPreferences p = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        while (true) {
            JSONObject ev;
            synchronized (GpsEvents.class) {
                try {
                    JSONArray q = new JSONArray(p.getString(KEY_QUEUE, "[]"));
                    if (q.length() == 0) return false;
                    // The head is only peeked here; it is removed after the post, by re-reading
                    // the queue, so events enqueued during the upload survive.
                    ev = q.getJSONObject(0);
                } catch (Exception e) {
                    p.edit().putString(KEY_QUEUE, "[]").apply();
                    return false;
                }
            }
            // An event without "ms" reads as 0, so its age is huge and it is dropped as expired.
            long age = System.currentTimeMillis() - ev.optLong("ms");
            if (age > MAX_AGE_MS) {
                synchronized (GpsEvents.class) {
                    try {
                        JSONArray q = new JSONArray(p.getString(KEY_QUEUE, "[]"));
                        JSONArray rest = new JSONArray();
                        for (int i = 1; i < q.length(); i++) rest.put(q.get(i));
                        p.edit().putString(KEY_QUEUE, rest.toString()).apply();
                    } catch (Exception e) {
                        p.edit().putString(KEY_QUEUE, "[]").apply();
                    }
                }
                continue;
            }
            // post maps redirects to 401, so they count as dropped, while -1 (no response), 1xx
            // and 5xx stop the loop for a later retry.
            int code = post(base, cookie, ev);
            // Client errors are dropped like successes; anything else is retried later.
            boolean ok = code >= 200 && code < 300;
            if (!ok && code >= 400 && code < 500) ok = true;
            if (!ok) return true;
            synchronized (GpsEvents.class) {
                try {
                    JSONArray q = new JSONArray(p.getString(KEY_QUEUE, "[]"));
                    // A full queue may have dropped the sent head meanwhile; then nothing is removed.
                    int from = q.length() > 0 && q.getJSONObject(0).toString().equals(ev.toString()) ? 1 : 0;
                    JSONArray rest = new JSONArray();
                    for (int i = from; i < q.length(); i++) rest.put(q.get(i));
                    p.edit().putString(KEY_QUEUE, rest.toString()).apply();
                } catch (Exception e) {
                    p.edit().putString(KEY_QUEUE, "[]").apply();
                }
            }
        }
    }

    /**
     * Returns the HTTP status, 401 for any 3xx, or -1 when any Exception occurs. Errors are
     * rethrown after disconnecting.
     */
    private static int post(String base, String cookie, JSONObject ev) {
        HttpURLConnection c = null;
        try {
            // A new formatter is created on each call because SimpleDateFormat is not thread-safe;
            // the pattern writes local time with its offset, such as +02:00.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            iso.setTimeZone(TimeZone.getDefault());
            String ts = iso.format(new Date(ev.optLong("ms", System.currentTimeMillis())));
            JSONObject body = new JSONObject();
            body.put("kind", ev.optString("kind", "off"));
            body.put("timestamp", ts);
            if (ev.has("lat") && ev.has("lng")) {
                body.put("lat", ev.getDouble("lat"));
                body.put("lng", ev.getDouble("lng"));
                if (ev.has("acc")) body.put("acc", ev.getInt("acc"));
            }
            body.put("device", Api.device());
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            c = (HttpURLConnection) new URL(base + "/api/m/gps-event").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Redirects are not followed so a 3xx reaches the check below instead of being chased.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", DeviceId.label());
            if (!cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
            try (OutputStream os = c.getOutputStream()) {
                os.write(bytes);
            }
            int code = c.getResponseCode();
            // A redirect is treated as an unauthorized session.
            if (code >= 300 && code < 400) {
                c.disconnect();
                return 401;
            }
            c.disconnect();
            return code;
        } catch (Exception e) {
            if (c != null) c.disconnect();
            return -1;
        } catch (Error e) {
            if (c != null) c.disconnect();
            throw e;
        }
    }

    /**
     * Returns null without either location permission. Otherwise returns the fix with the latest
     * getTime across the GPS, network and passive providers; a provider that throws is skipped.
     */
    private static Location lastKnown() {
        try {
            if (appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
            Location best = null;
            for (String provider : providers) {
                try {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (Exception ignored) { }
            }
            return best;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Missing permission counts as off even when a provider is enabled, so revoking permission
     * produces an "off" event.
     */
    private static boolean gpsOn() {
        boolean perm = appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        return perm && GpsGate.locationOn(appContext);
    }

    /**
     * Rounds to six decimals, for example 12.34567891 becomes 12345678.91, rounds to 12345679 and
     * gives 12.345679.
     */
    private static double round6(double v) {
        return Math.round(v * 1000000.0) / 1000000.0;
    }
}
