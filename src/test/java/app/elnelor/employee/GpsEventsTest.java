/*
 * Checks how GPS on/off events reach the server. Switching the providers off queues an event that
 * carries the last known position, and a flush uploads it and empties the queue. A failed upload
 * schedules the next flush with a longer delay, and a network callback starts another attempt.
 * Each test signs in first so the app holds a session, then watches the user's page through an
 * Office session.
 */
package app.elnelor.employee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;

import java.net.ServerSocket;

/** GPS on/off events. */
public class GpsEventsTest extends AppTest {
    /**
     * The last known fix is set before the providers go off and the change broadcast is sent, so
     * the off event can carry this position. Idling the main looper delivers the broadcast.
     */
    private void switchOffWithLastPosition() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(23.75);
        l.setLongitude(90.39);
        l.setAccuracy(12);
        l.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        location(false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Time from the looper's current uptime to the last task scheduled on the main looper. After a
     * failed flush that task is the retry, so this is its delay.
     */
    private static long retryDelay() {
        return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test public void gpsSwitchedOffIsReportedWithLastPosition() throws Exception {
        signIn(RAHIM, "rahim123");
        Office office = new Office(RAHIM, "rahim123");
        switchOffWithLastPosition();
        waitForPage(office, "gps-event off 23.75,90.39", true);
        // An empty JSON array means the queued event was sent and removed.
        waitFor(() -> prefs().getString("gps_event_queue", "").equals("[]"));
    }

    @Test public void failedUploadBacksOffAndNetworkBackFlushes() throws Exception {
        signIn(RAHIM, "rahim123");
        Office office = new Office(RAHIM, "rahim123");
        String up = server(), down;
        // The socket closes when the try ends, so nothing listens on this port and every upload to
        // down fails to connect.
        try (ServerSocket s = new ServerSocket(0)) { down = "http://127.0.0.1:" + s.getLocalPort(); }
        prefs().edit().putString("base", "").apply();  // queued only: each failed round below is one flush
        switchOffWithLastPosition();
        GpsEvents.runFlush(down, null);
        // The first failed round is expected to reschedule after about 15 seconds and the second
        // after about 30, each within one second.
        assertEquals(15_000, retryDelay(), 1_000);
        GpsEvents.runFlush(down, null);
        assertEquals(30_000, retryDelay(), 1_000);
        prefs().edit().putString("base", up).apply();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Stands in for the network coming back. With base pointing at the live server again, the
        // queued event is expected to arrive.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
        shadowOf(Looper.getMainLooper()).idle();
        waitForPage(office, "gps-event off 23.75,90.39", true);
    }
}
