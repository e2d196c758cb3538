package app.elnelor.employee;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Base of the app's tests: the server replacement from stubs/ on a free local port, started per
 *  test; an office's browser session on it; and waiting for the app's worker threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private Process server;
    private String base;
    protected final Application app = RuntimeEnvironment.getApplication();

    /** Address of the server replacement, started on first use. */
    protected String server() throws Exception {
        if (base != null) return base;
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AttendanceServer.java",
                String.valueOf(port), "stubs/users.txt").redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { return base = "http://127.0.0.1:" + port; }
            catch (Exception e) { Thread.sleep(50); }
        }
        throw new AssertionError("server replacement did not start");
    }

    /** Stops the server, as when it goes away while the app runs. */
    protected void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
        base = null;  // the next server() starts a new one
    }

    @After public void tearDown() throws Exception {
        if (server != null) server.destroy();
        // The app's process-wide singletons outlive a Robolectric test: clear them as a new process has them.
        set(GpsEvents.class, "started", false);
        set(GpsEvents.class, "appContext", null);
        set(GpsEvents.class, "retryStep", 0);
        ((AtomicBoolean) field(GpsEvents.class, "SENDING").get(null)).set(false);
        if (field(TrackStore.class, "inst").get(null) != null) TrackStore.get(app).close();
        set(TrackStore.class, "inst", null);
        set(TrackingService.class, "running", false);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(Class<?> c, String name, Object value) throws Exception { field(c, name).set(null, value); }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Switches the GPS and network providers, as the user does in the quick settings. */
    protected void location(boolean on) {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    protected static final String RAHIM = "01712345678";

    /** Signs in on the launcher screen as a user does, typing the server replacement's address into
     *  the server box; returns the intent that opens the web shell. */
    protected Intent signIn(String login, String password) throws Exception {
        grantLocation();
        location(true);
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        a.findViewById(R.id.titleSignIn).performLongClick();
        type(a, R.id.serverUrl, server());
        type(a, R.id.loginBox, login);
        type(a, R.id.passBox, password);
        a.findViewById(R.id.btnGo).performClick();
        waitFor(a::isFinishing);
        return opened(a);
    }

    /** The next screen that the activity opened, past the system's permission prompts; null if none. */
    protected static Intent opened(Activity a) {
        Intent i;
        do i = shadowOf(a).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    protected static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    protected static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }

    protected SharedPreferences prefs() { return app.getSharedPreferences("tc", Context.MODE_PRIVATE); }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Waits until the office's page on the server shows the text, or no longer shows it. */
    protected static void waitForPage(Office office, String text, boolean shown) throws InterruptedException {
        waitFor(() -> {
            try { return office.page().contains(text) == shown; } catch (Exception e) { throw new AssertionError(e); }
        });
    }

    /** An office's browser session on the server replacement, signed in as a user. */
    protected final class Office {
        private String cookie = "";

        Office(String login, String password) throws Exception {
            Matcher m = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(http("GET", "/m/login", null));
            m.find();
            http("POST", "/m/login", "login=" + login + "&password=" + password + "&_csrf=" + m.group(1));
        }

        /** The user's page: clock state, points, push tokens and events. */
        String page() throws Exception { return http("GET", "/m", null); }

        void clock(boolean in) throws Exception {
            if (!page().contains("Clock: " + (in ? "in" : "out"))) http("POST", "/m/clock", "");
        }

        void interval(int sec) throws Exception { http("POST", "/m/interval", "sec=" + sec); }

        void notice(String title, String body, String open) throws Exception {
            http("POST", "/m/notifications", "title=" + URLEncoder.encode(title, "UTF-8") + "&body="
                    + URLEncoder.encode(body, "UTF-8") + "&open=" + URLEncoder.encode(open, "UTF-8"));
        }

        String http(String method, String path, String form) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(server() + path).openConnection();
            c.setRequestMethod(method);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Cookie", cookie);
            if (form != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) { os.write(form.getBytes(StandardCharsets.UTF_8)); }
            }
            String set = c.getHeaderField("Set-Cookie");
            if (set != null) cookie = set.split(";")[0];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) { in.transferTo(out); }
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
