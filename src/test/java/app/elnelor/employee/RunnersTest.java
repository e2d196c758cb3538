/*
 * Runs the app's task classes directly on the test thread and checks the effect of each on the
 * server or on the app. It also checks that NamedThreadFactory gives its threads the name it was
 * built with and runs the task it is given.
 */
package app.elnelor.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import app.threading.NamedThreadFactory;

/** The background task runners and the named threads. */
public class RunnersTest extends AppTest {
    @Test public void taskRunnersRunTheStepsHandedToThem() throws Exception {
        signIn(RAHIM, "rahim123");
        Office office = new Office(RAHIM, "rahim123");
        office.clock(true);
        // The argument order picks the action: context first registers the token, and token first
        // removes it again.
        new PushTask(app, "token-run").run();
        assertTrue(office.page().contains("token-run"));
        new PushTask("token-run", app).run();
        assertFalse(office.page().contains("token-run"));
        // Kind 1 is expected to start TrackingService.
        new CallbackTask(1, app).run();
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A queued off event is written straight into preferences. ServiceTask with the server
        // base, the session cookie and kind 0 is expected to upload it.
        prefs().edit().putString("gps_event_queue",
                "[{\"kind\":\"off\",\"ms\":" + System.currentTimeMillis() + ",\"lat\":23.5,\"lng\":90.5}]").apply();
        new ServiceTask(server(), CookieManager.getInstance().getCookie(server()), 0).run();
        assertTrue(office.page().contains("gps-event off 23.5,90.5"));
    }

    @Test public void namedThreadsCarryTheirNameAndRunTheirTask() throws Exception {
        AtomicReference<String> ran = new AtomicReference<>();
        // The name is read from inside the task as well, which proves the task itself runs on the
        // named thread.
        Thread t = new NamedThreadFactory("tc-worker").newThread(() -> ran.set(Thread.currentThread().getName()));
        assertEquals("tc-worker", t.getName());
        t.start();
        t.join();
        assertEquals("tc-worker", ran.get());
    }
}
