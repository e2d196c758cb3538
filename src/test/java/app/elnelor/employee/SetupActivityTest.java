/*
 * Covers app start and the sign-in screen. At start the application sets up two notification
 * channels and a repeating alarm every 15 minutes. The screen tests cover the visible form,
 * cleaning and checking of the server address, and sign-in against the server replacement. They
 * also cover language relabelling, the password eye, the forgot and sign-up links, and the GPS
 * gate that locks sign-in until location is on. Most tests open the activity directly and never
 * sign in, so nothing is saved before their steps.
 */
package app.elnelor.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The app's start and its sign-in screen. */
public class SetupActivityTest extends AppTest {
    private static SetupActivity open() { return Robolectric.buildActivity(SetupActivity.class).setup().get(); }

    private static String text(SetupActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void appStartPreparesNoticesAlarmAndSignInScreen() {
        assertTrue(app instanceof ElnelorApp);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(AppNotifier.CH_ALERTS));
        assertNotNull(nm.getNotificationChannel(AppNotifier.CH_TRACK));
        // The application schedules the alarm itself, before any activity has opened.
        assertEquals(15 * 60_000L, shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getIntervalMs());
        SetupActivity a = open();
        for (int id : new int[] { R.id.loginBox, R.id.passBox, R.id.titleSignIn, R.id.forgot, R.id.connectLabel,
                R.id.newUser, R.id.changeServer, R.id.btnGo, R.id.btnBn, R.id.btnEn, R.id.btnEye, R.id.socFb,
                R.id.socGo, R.id.socIn, R.id.gpsGate, R.id.gpsRetry })
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        // The server box stays hidden until asked for.
        assertEquals(View.GONE, a.findViewById(R.id.serverUrl).getVisibility());
    }

    @Test public void signInOpensWebShellWithSession() throws Exception {
        // The typed number has a dash and a space. The page of the plain-number account still
        // shows this device, so the login is expected to be normalized before it is sent.
        Intent i = signIn("017-1234 5678", "rahim123");  // the number as a user may type it
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(server(), i.getStringExtra("base"));
        assertEquals("/m", i.getStringExtra("path"));
        // The session cookie from sign-in is placed in the WebView cookie store, so the shell
        // opens already signed in.
        assertTrue(CookieManager.getInstance().getCookie(server()).contains("TRUECLOCKSESSID="));
        assertTrue(new Office(RAHIM, "rahim123").page().contains(prefs().getString("device", "?")));
    }

    @Test public void refusedPasswordOpensLoginPage() throws Exception {
        // A refused password still opens the shell, on the login page, and keeps the server
        // address that was typed.
        Intent i = signIn("karim@example.com", "wrong");
        assertEquals("Could not sign in. Check mobile/email, password, and website.", toast());
        assertEquals("/m/login", i.getStringExtra("path"));
        assertEquals(server(), prefs().getString("base", ""));
    }

    @Test public void signInRefusesLockedGpsEmptyFieldsAndPlainHttp() {
        SetupActivity a = open();
        type(a, R.id.loginBox, RAHIM);
        // Location is neither granted nor on yet, so the GPS check refuses first, ahead of the
        // missing password.
        click(a, R.id.btnGo);
        assertEquals("Turn on GPS first. Sign in is locked.", toast());
        grantLocation();
        location(true);
        // Plain http to a public host is refused, and the server box is shown so the address can
        // be corrected.
        type(a, R.id.serverUrl, "http://attendance.example");
        click(a, R.id.btnGo);
        assertTrue(toast().startsWith("Use an HTTPS address"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.serverUrl).getVisibility());
        // A bare host passes the address check, and the empty password then stops sign-in. Nothing
        // opens and no base is saved.
        type(a, R.id.serverUrl, "attendance.example");
        click(a, R.id.btnGo);
        assertEquals("Enter office mobile / email and password.", toast());
        assertNull(opened(a));
        assertEquals("", prefs().getString("base", ""));
    }

    @Test public void serverBoxTogglesAndSavesCleanedAddress() {
        SetupActivity a = open();
        // A long press on the title reveals the server box and shows the default server in a
        // toast. Change server hides the box again.
        a.findViewById(R.id.titleSignIn).performLongClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.serverUrl).getVisibility());
        assertEquals("Server: " + SetupActivity.DEFAULT_BASE, toast());
        click(a, R.id.changeServer);
        assertEquals(View.GONE, a.findViewById(R.id.serverUrl).getVisibility());
        type(a, R.id.serverUrl, "  localhost:8080/m/login/ ");
        click(a, R.id.newUser);
        assertEquals("https://localhost:8080", prefs().getString("base", ""));
    }

    @Test public void addressIsCleanedAndMustBeHttpsOrLocal() {
        SetupActivity a = open();
        String[][] cases = { { "http://10.0.2.2:8080/m/", "http://10.0.2.2:8080" },
                { "attendance.example/m", "https://attendance.example" }, { " ", "https://attendance.example" } };
        for (String[] c : cases) {
            type(a, R.id.serverUrl, c[0]);
            click(a, R.id.forgot);
            assertEquals(c[0], c[1], prefs().getString("base", ""));
        }
        // A LAN address over plain http is refused, and the address saved by the previous case
        // stays.
        type(a, R.id.serverUrl, "http://192.168.1.5");
        click(a, R.id.forgot);
        assertTrue(toast().startsWith("Use an HTTPS address"));
        assertEquals("https://attendance.example", prefs().getString("base", ""));
    }

    @Test public void languageButtonsRelabelTheForm() {
        SetupActivity a = open();
        // The Bengali button relabels the title, the sign-in button, the password hint, change
        // server and sign up. The English button restores the English labels.
        click(a, R.id.btnBn);
        assertEquals("সাইন ইন", text(a, R.id.titleSignIn));
        assertEquals("সাইন ইন", text(a, R.id.btnGo));
        assertEquals("পাসওয়ার্ড", ((EditText) a.findViewById(R.id.passBox)).getHint().toString());
        assertEquals("সার্ভার পরিবর্তন করুন", text(a, R.id.changeServer));
        assertEquals("নতুন?  সাইন আপ", text(a, R.id.newUser));
        click(a, R.id.btnEn);
        assertEquals("Sign In", text(a, R.id.titleSignIn));
        assertEquals("Forgot Password?", text(a, R.id.forgot));
        assertEquals("CONNECT IN OTHER WAYS", text(a, R.id.connectLabel));
    }

    @Test public void eyeShowsAndHidesPassword() {
        SetupActivity a = open();
        EditText pass = a.findViewById(R.id.passBox);
        type(a, R.id.passBox, "rahim123");
        click(a, R.id.btnEye);
        // The eye switches the box to the visible password type and keeps the cursor at the end. 8
        // is the length of the typed password.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pass.getInputType());
        assertEquals(8, pass.getSelectionStart());
        click(a, R.id.btnEye);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pass.getInputType());
    }

    @Test public void forgotAndSignUpOpenTheirPagesInWebShell() throws Exception {
        SetupActivity a = open();
        type(a, R.id.serverUrl, server());
        // The forgot link opens the shell on the typed server, and the shell then loads that
        // server's forgot page.
        click(a, R.id.forgot);
        Intent i = opened(a);
        assertEquals(server(), i.getStringExtra("base"));
        MainActivity m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        assertEquals(server() + "/m/forgot", shadowOf((WebView) m.findViewById(R.id.web)).getLastLoadedUrl());
        click(a, R.id.newUser);
        assertEquals("/m/signup", opened(a).getStringExtra("path"));
    }

    @Test public void socialButtonsOnlyHint() {
        SetupActivity a = open();
        // The three social buttons each show the same hint toast, three in all. None of them opens
        // a screen or saves an address.
        for (int id : new int[] { R.id.socFb, R.id.socGo, R.id.socIn }) click(a, id);
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Use office mobile or email to sign in.", toast());
        assertNull(opened(a));
        assertEquals("", prefs().getString("base", ""));
    }

    @Test public void gpsGateAsksPermissionThenSettingsAndIsWatched() {
        location(false);
        ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity a = c.get();
        View gate = a.findViewById(R.id.gpsGate);
        assertEquals(View.VISIBLE, gate.getVisibility());
        // Camera and notification permissions are granted first, so the only permissions still
        // requested are the location pair.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        click(a, R.id.gpsRetry);
        // Without location permission, the first retry asks for fine and coarse location.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        grantLocation();
        click(a, R.id.gpsRetry);
        // With permission granted but the providers still off, the retry opens the system location
        // settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened(a).getAction());
        location(true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // While the activity runs, the providers-changed broadcast hides the gate.
        assertEquals(View.GONE, gate.getVisibility());
        c.pause().stop();
        location(false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After pause and stop, switching location off again leaves the gate hidden, so the
        // stopped activity no longer reacts to the broadcast.
        assertEquals(View.GONE, gate.getVisibility());
    }
}
