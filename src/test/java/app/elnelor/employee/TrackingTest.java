package app.elnelor.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Tracking control, the tracking service and its offline point queue. */
public class TrackingTest extends AppTest {
    private String startedService() { return shadowOf(app).getNextStartedService().getComponent().getClassName(); }

    private static Location fix(double lat, double lng, boolean mock) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(8);
        l.setTime(System.currentTimeMillis());
        l.setMock(mock);
        return l;
    }

    /** Lets the tracking worker's clock run on by the given time. */
    private static void runWorker(Duration d) {
        for (Looper l : ShadowLooper.getAllLoopers())
            if (l.getThread().getName().equals("tc-tracking") && l.getThread().isAlive()) shadowOf(l).idleFor(d);
    }

    /** A server that answers one request with 401 and an empty body. */
    private static String refusingWithoutBody() throws Exception {
        ServerSocket s = new ServerSocket(0);
        new Thread(() -> {
            try (s; Socket c = s.accept()) {
                BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
                while (!r.readLine().isEmpty()) { }
                c.getOutputStream().write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } catch (Exception ignored) { }
        }).start();
        return "http://127.0.0.1:" + s.getLocalPort();
    }

    @Test public void serverStatusStartsAndStopsTracking() throws Exception {
        signIn(RAHIM, "rahim123");
        Office office = new Office(RAHIM, "rahim123");
        office.clock(true);
        office.interval(120);
        assertTrue(TrackControl.sync(app));
        assertEquals(TrackingService.class.getName(), startedService());
        assertEquals(120, prefs().getInt("track_interval_sec", 0));
        office.clock(false);
        assertFalse(TrackControl.sync(app));
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void alarmAndBootRunTheSync() throws Exception {
        signIn(RAHIM, "rahim123");
        Office office = new Office(RAHIM, "rahim123");
        office.clock(true);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(TrackingService.class.getName(), startedService());
        office.clock(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TrackingService.class.getName(), startedService());  // restarted at once, as it was on
        waitFor(() -> !prefs().getBoolean("tracking", true));
    }

    @Test public void syncClampsIntervalAndStopsWhenSessionIsGone() throws Exception {
        signIn(RAHIM, "rahim123");
        Office office = new Office(RAHIM, "rahim123");
        office.clock(true);
        office.interval(10);
        TrackControl.sync(app);
        assertEquals(30, prefs().getInt("track_interval_sec", 0));
        office.interval(900);
        TrackControl.sync(app);
        assertEquals(600, prefs().getInt("track_interval_sec", 0));
        stopServer();
        assertTrue(TrackControl.sync(app));  // no answer: stays as it was
        CookieManager.getInstance().removeAllCookies(null);
        prefs().edit().remove("cookie_copy").putString("base", server()).apply();
        assertFalse(TrackControl.sync(app));  // a server that knows no session: stop
        assertFalse(prefs().getBoolean("tracking", true));
        prefs().edit().putBoolean("tracking", true).putString("base", refusingWithoutBody()).apply();
        assertFalse(TrackControl.sync(app));  // a bare 401 with no body: stop as well
        assertFalse(prefs().getBoolean("tracking", true));
    }

    @Test public void trackingServiceRecordsUploadsReportsMockAndStops() throws Exception {
        signIn(RAHIM, "rahim123");
        Office office = new Office(RAHIM, "rahim123");
        office.clock(true);
        ServiceController<TrackingService> c = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        assertEquals(4711, shadowOf(c.get()).getLastForegroundNotificationId());
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(23.8103, 90.4125, false));
        runWorker(Duration.ofSeconds(5));
        waitForPage(office, ": 23.8103,90.4125</li>", true);
        shadowOf(lm).simulateLocation(fix(23.7, 90.3, true));
        waitForPage(office, ": 23.7,90.3 mock</li>", true);
        waitForPage(office, "mock-event mock 23.7,90.3", true);
        assertEquals(0, TrackStore.get(app).count());
        c.destroy();
        office.clock(false);
        ServiceController<TrackingService> again = Robolectric.buildService(TrackingService.class).create().startCommand(0, 2);
        runWorker(Duration.ofSeconds(5));
        waitFor(() -> shadowOf(again.get()).isStoppedBySelf());
        again.destroy();
    }

    @Test public void storeKeepsPointsAddedAfterABatch() throws Exception {
        TrackStore store = TrackStore.get(app);
        store.add(1000, 23.1, 90.1, 5f, false, null);
        store.add(2000, 23.2, 90.2, 5f, false, null);
        Object[] batch = store.batch(10);
        assertEquals(2, ((JSONArray) batch[1]).length());
        store.add(3000, 23.3, 90.3, 5f, true, "mock location provider");
        store.deleteUpTo((Long) batch[0]);
        JSONObject left = ((JSONArray) store.batch(10)[1]).getJSONObject(0);
        assertEquals(1, store.count());
        assertEquals(3000, left.getLong("t"));
        assertEquals("mock location provider", left.getString("mock_app"));
    }

    @Test public void storeCapsTheBacklog() throws Exception {
        TrackStore store = TrackStore.get(app);
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        for (int i = 0; i < 20005; i++) store.add(i, 23, 90, 5f, false, null);
        db.setTransactionSuccessful();
        db.endTransaction();
        assertEquals(20000, store.count());
        assertEquals(5, ((JSONArray) store.batch(1)[1]).getJSONObject(0).getLong("t"));
    }
}
