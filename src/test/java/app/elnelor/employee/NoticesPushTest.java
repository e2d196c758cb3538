/*
 * Covers notices from two sources. AppNotifier.poll fetches notices from the server and advances a
 * cursor kept in preferences. TcMessagingService handles push messages: it shows a titled one
 * directly and polls for an untitled one. Push token registration and removal are checked against
 * the signed-in user's page.
 */
package app.elnelor.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Notices polled from the server and push messages. */
public class NoticesPushTest extends AppTest {
    private List<Notification> shown() { return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications(); }

    /**
     * Builds a push data payload. A null nid or title leaves that key out, as in an untitled push.
     */
    private static RemoteMessage message(String nid, String title) {
        Bundle b = new Bundle();
        if (nid != null) b.putString("nid", nid);
        if (title != null) b.putString("title", title);
        b.putString("body", "Shift starts at 9");
        return new RemoteMessage(b);
    }

    @Test public void noticesArePostedOnceAndOpenTheirPath() throws Exception {
        signIn(RAHIM, "rahim123");
        new Office(RAHIM, "rahim123").notice("Leave approved", "Sunday is approved", "/m/leave");
        // poll returns how many notices it posted. The second poll finds none, because the cursor
        // has moved past the notice.
        assertEquals(1, AppNotifier.poll(app));
        assertEquals(0, AppNotifier.poll(app));
        Notification n = shown().get(0);
        assertEquals("Leave approved", n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens the web shell at the notice's path on the saved server.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/m/leave", tap.getStringExtra("path"));
        assertEquals(server(), tap.getStringExtra("base"));
    }

    @Test public void cursorStaysWhenThePollFails() throws Exception {
        signIn(RAHIM, "rahim123");
        assertEquals(0, AppNotifier.poll(app));
        String since = prefs().getString("notif_since", "");
        // Even a poll that finds nothing sets the cursor.
        assertFalse(since.isEmpty());
        stopServer();
        // With the server gone, the poll posts nothing and leaves the cursor where it was, so
        // later notices are still fetched from that point.
        assertEquals(0, AppNotifier.poll(app));
        assertEquals(since, prefs().getString("notif_since", ""));
    }

    @Test public void pushShowsTitledOnceUntitledPollsAndTokensFollowTheSession() throws Exception {
        signIn(RAHIM, "rahim123");
        Office office = new Office(RAHIM, "rahim123");
        office.notice("Shift change", "Shift starts at 9", "/m");
        TcMessagingService service = Robolectric.buildService(TcMessagingService.class).create().get();
        service.onMessageReceived(message("1", "Shift change"));
        // The same nid delivered twice shows a single notification.
        service.onMessageReceived(message("1", "Shift change"));
        assertEquals(1, shown().size());
        // An untitled push runs a poll, which sets the cursor.
        service.onMessageReceived(message(null, null));
        assertFalse(prefs().getString("notif_since", "").isEmpty());
        assertEquals(1, shown().size());  // the polled notice is the pushed one
        service.onNewToken("token-new");
        assertTrue(office.page().contains("token-new"));
        Push.unregister(app);
        waitForPage(office, "token-new", false);
    }

    @Test public void pushHeartbeatIsHealthyOnlyForAFreshTokenOnThisServer() throws Exception {
        signIn(RAHIM, "rahim123");
        assertFalse(Push.healthy(app));
        assertTrue(Push.send(app, "token-1"));
        assertTrue(Push.healthy(app));
        long at = prefs().getLong("push_reg_at", 0);
        // Moving the registration time back four days makes the token count as stale.
        prefs().edit().putLong("push_reg_at", at - 4L * 24 * 3600 * 1000).apply();
        assertFalse(Push.healthy(app));
        // A fresh token still fails the check once the saved base is a different server.
        prefs().edit().putLong("push_reg_at", at).putString("base", "https://attendance.example").apply();
        assertFalse(Push.healthy(app));
    }
}
