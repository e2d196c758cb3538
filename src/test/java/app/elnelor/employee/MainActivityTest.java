/*
 * Exercises the web shell activity. Tests that need no server use a fixed HTTPS base, and the page
 * hook tests use a signed-in session on the server replacement. Helpers build the activity from
 * base and path extras and reach the shadow of its WebView. The tests call that WebView's clients
 * directly to stand for page loads, permission prompts and link clicks.
 */
package app.elnelor.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The web shell and its page hook. */
public class MainActivityTest extends AppTest {
    /**
     * Used only to compare loaded URLs, origins and cookies. No request to it is awaited.
     */
    private static final String BASE = "https://attendance.example";

    private MainActivity shell(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup().get(); }

    private MainActivity shell(String base, String path) {
        return shell(new Intent(app, MainActivity.class).putExtra("base", base).putExtra("path", path));
    }

    private static ShadowWebView web(MainActivity m) { return shadowOf((WebView) m.findViewById(R.id.web)); }

    @Test public void webShellLoadsServerPageWithDeviceIdentity() {
        MainActivity m = shell(BASE, "/m/leave");
        // The loaded URL is base and path joined exactly as given.
        assertEquals(BASE + "/m/leave", web(m).getLastLoadedUrl());
        // Both checks tie requests to this device: the user agent ends with the device label, and
        // the tc_dev cookie holds the stored device id.
        assertTrue(((WebView) m.findViewById(R.id.web)).getSettings().getUserAgentString().endsWith(DeviceId.label()));
        assertTrue(CookieManager.getInstance().getCookie(BASE).contains("tc_dev=" + prefs().getString("device", "?")));
        // Without a base the shell closes itself and opens the sign-in screen instead.
        MainActivity none = shell(null, null);
        assertTrue(none.isFinishing());
        assertEquals(SetupActivity.class.getName(), opened(none).getComponent().getClassName());
    }

    @Test public void locationAndCameraOnlyForServerHost() {
        WebChromeClient chrome = web(shell(BASE, "/m")).getWebChromeClient();
        boolean[] allowed = new boolean[2];
        // Geolocation is allowed only for the server's origin, and any other origin is refused.
        chrome.onGeolocationPermissionsShowPrompt(BASE, (origin, allow, retain) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", (origin, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);
        // The system camera permission is granted first, so the only difference between the two
        // requests is their origin.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera here = new Camera(BASE), there = new Camera("https://other.example");
        chrome.onPermissionRequest(here);
        chrome.onPermissionRequest(there);
        assertEquals("granted", here.answer);
        assertEquals("denied", there.answer);
    }

    @Test public void linksGoOutBackGoesBackAndNewIntentLoadsItsPath() {
        MainActivity m = shell(BASE, "/m");
        WebViewClient client = web(m).getWebViewClient();
        WebView view = m.findViewById(R.id.web);
        // A tel link is taken over (true) and opened as an outside activity. A page on the server
        // stays in the WebView (false).
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:01712345678"));
        assertEquals(Uri.parse("tel:01712345678"), opened(m).getData());
        assertFalse(client.shouldOverrideUrlLoading(view, BASE + "/m/visits"));
        // With history to go back to, back steps the WebView back once instead of closing the
        // shell.
        web(m).setCanGoBack(true);
        m.onBackPressed();
        assertEquals(1, web(m).getGoBackInvocations());
        // A new intent on the running shell loads its own path on its base.
        m.onNewIntent(new Intent().putExtra("base", BASE).putExtra("path", "/m/notifications"));
        assertEquals(BASE + "/m/notifications", web(m).getLastLoadedUrl());
    }

    @Test public void pageHookSyncsTrackingPollsNoticesAndAsksOnce() throws Exception {
        Intent i = signIn(RAHIM, "rahim123");
        Office office = new Office(RAHIM, "rahim123");
        // With the user clocked in and one notice waiting, a finished page load is expected to
        // start TrackingService, post the notice and show one dialog.
        office.clock(true);
        office.notice("Meeting", "Today at 3 pm", "/m/notifications");
        MainActivity m = shell(i);
        pageLoaded(m);
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 1);
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        // The notice cursor before the second load. Its change proves that the second load ran a
        // new poll.
        String since = prefs().getString("notif_since", "");
        pageLoaded(m);
        waitFor(() -> !since.equals(prefs().getString("notif_since", "")));
        // Extra time and a looper idle give a second dialog every chance to appear. The count
        // stays at one, so the prompt is asked only once.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test public void loginPageRemovesPushToken() throws Exception {
        Intent i = signIn(RAHIM, "rahim123");
        assertTrue(Push.send(app, "token-A"));
        Office office = new Office(RAHIM, "rahim123");
        assertTrue(office.page().contains("token-A"));
        // Loading the login page counts as signing out: the push token is removed from the
        // server's page and cleared from preferences.
        MainActivity m = shell(i.putExtra("path", "/m/login"));
        pageLoaded(m);
        waitForPage(office, "token-A", false);
        assertEquals("", prefs().getString("push_token", ""));
    }

    /** The WebView reports the page that it loaded as finished. */
    private static void pageLoaded(MainActivity m) {
        web(m).getWebViewClient().onPageFinished(m.findViewById(R.id.web), web(m).getLastLoadedUrl());
    }

    /** A page's camera request. */
    private static final class Camera extends PermissionRequest {
        /**
         * Origin that getOrigin reports, so the chrome client can compare it with the server host.
         */
        final Uri origin;
        /**
         * Records which callback the chrome client chose. It stays null if neither was called.
         */
        String answer;

        Camera(String origin) { this.origin = Uri.parse(origin); }

        @Override public Uri getOrigin() { return origin; }

        /**
         * Asks only for video capture, as a camera page does.
         */
        @Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }

        @Override public void grant(String[] resources) { answer = "granted"; }

        @Override public void deny() { answer = "denied"; }
    }
}
