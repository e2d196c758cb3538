/*
 * Runs a sign-in screen that takes an office mobile number or email, a password and an optional
 * server address, logs in over two plain HTTP requests on a worker thread, and then hands off to
 * MainActivity with "base" and "path" extras. The server address is normalized by cleanBase, falls
 * back to the saved "base" preference or DEFAULT_BASE, must pass the HTTPS-or-local check, and is
 * saved before any hand-off. Sign-in stays blocked until GpsGate reports ready, and the lifecycle
 * hooks keep that gate refreshed and watched. Cookies from both login responses are copied into
 * the WebView CookieManager, and a language switch relabels the whole form between Bangla and
 * English.
 */
package app.elnelor.employee;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetupActivity extends Activity {
    /**
     * Used whenever the stored "base" preference is missing or empty.
     */
    static final String DEFAULT_BASE = "https://attendance.example";

    private EditText loginBox, passBox, urlBox;
    private TextView title, forgot, connect, newUser;
    private Button btnGo, btnBn, btnEn;
    private SharedPreferences prefs;
    private boolean showPass = false;
    /**
     * Kept so finishLoginUi can restore the button label in the language the user picked.
     */
    private boolean banglaSelected = false;

    /**
     * Shared by askPerms and GpsGate.askPermission; onRequestPermissionsResult does not check it.
     */
    private static final int REQ = 41;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_setup);
        prefs = getSharedPreferences("tc", MODE_PRIVATE);
        loginBox = findViewById(R.id.loginBox);
        passBox = findViewById(R.id.passBox);
        urlBox = findViewById(R.id.serverUrl);
        title = findViewById(R.id.titleSignIn);
        forgot = findViewById(R.id.forgot);
        connect = findViewById(R.id.connectLabel);
        newUser = findViewById(R.id.newUser);
        btnGo = findViewById(R.id.btnGo);
        btnBn = findViewById(R.id.btnBn);
        btnEn = findViewById(R.id.btnEn);

        // Prefilled with the saved or default server but hidden; it appears on a long press of the
        // title, on the change-server link, or when the HTTPS check rejects an address.
        urlBox.setText(currentBase());
        urlBox.setVisibility(View.GONE);
        findViewById(R.id.titleSignIn).setOnLongClickListener(v -> { toggleServerBox(); return true; });
        findViewById(R.id.changeServer).setOnClickListener(v -> toggleServerBox());

        btnGo.setOnClickListener(v -> signIn());
        findViewById(R.id.btnEye).setOnClickListener(v -> togglePassword());
        btnBn.setOnClickListener(v -> setLang(true));
        btnEn.setOnClickListener(v -> setLang(false));
        forgot.setOnClickListener(v -> openPath("/m/forgot"));
        newUser.setOnClickListener(v -> openPath("/m/signup"));
        // All three social buttons share this one listener, which only shows a hint and never
        // signs in.
        View.OnClickListener soon = v -> Toast.makeText(this, "Use office mobile or email to sign in.", Toast.LENGTH_SHORT).show();
        findViewById(R.id.socIn).setOnClickListener(soon);
        findViewById(R.id.socFb).setOnClickListener(soon);
        findViewById(R.id.socGo).setOnClickListener(soon);

        askPerms();

        // Sign-in stays locked until location is on.
        GpsGate.bind(this, findViewById(R.id.gpsGate), findViewById(R.id.gpsRetry));
        GpsGate.askPermission(this, REQ);
    }

    /**
     * Ignores the request code and the grant results; any permission answer just refreshes the GPS
     * gate view.
     */
    @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) {
        GpsGate.refresh(this, findViewById(R.id.gpsGate));
    }

    @Override public void onResume() {
        super.onResume();
        GpsGate.refresh(this, findViewById(R.id.gpsGate));
        GpsGate.ready(this);
    }

    @Override public void onStart() {
        super.onStart();
        // Paired with unwatch in onStop, so the gate is watched only while the screen is visible.
        GpsGate.watch(this, findViewById(R.id.gpsGate));
    }

    @Override public void onStop() {
        GpsGate.unwatch(this);
        super.onStop();
    }

    private void askPerms() {
        // Collects only permissions not yet granted, so no dialog appears when everything is
        // already allowed.
        ArrayList<String> need = new ArrayList<>();
        for (String p : new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CAMERA }) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) need.add(p);
        }
        // POST_NOTIFICATIONS exists only from API 33, so it is checked and requested only there.
        if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            need.add(android.Manifest.permission.POST_NOTIFICATIONS);
        if (!need.isEmpty())
            requestPermissions(need.toArray(new String[0]), REQ);
    }

    private String currentBase() {
        String b = prefs.getString("base", "");
        return TextUtils.isEmpty(b) ? DEFAULT_BASE : b;
    }

    private String cleanBase(String raw) {
        String u = raw.trim();
        if (u.isEmpty()) return "";
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://" + u;
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        if (u.endsWith("/m/login")) u = u.substring(0, u.length() - "/m/login".length());
        else if (u.endsWith("/m")) u = u.substring(0, u.length() - "/m".length());
        return u;
    }

    /* Only HTTPS addresses or local test hosts are accepted. */
    private boolean httpsRequiredBlocked(String u) {
        // The scheme check ignores case. On rejection it reveals the server box and shows a toast
        // itself, so callers only need to return.
        if (u.toLowerCase().startsWith("https://") || isLocalHost(u)) return false;
        urlBox.setVisibility(View.VISIBLE);
        Toast.makeText(this,
                "Use an HTTPS address (https://...). Only local test servers may use http://.",
                Toast.LENGTH_LONG).show();
        return true;
    }

    private static boolean isLocalHost(String u) {
        try {
            URL parsed = new URL(u);
            String h = parsed.getHost();
            if (h == null) return false;
            String low = h.toLowerCase();
            return low.equals("localhost") || low.equals("127.0.0.1") || low.equals("10.0.2.2");
        } catch (Exception e) {
            return false;
        }
    }

    private void toggleServerBox() {
        if (urlBox.getVisibility() == View.VISIBLE) {
            urlBox.setVisibility(View.GONE);
        } else {
            // Refills the box only when it is blank, so text the user typed survives hiding and
            // showing it again.
            if (TextUtils.isEmpty(urlBox.getText().toString().trim()))
                urlBox.setText(currentBase());
            urlBox.setVisibility(View.VISIBLE);
            urlBox.requestFocus();
            // Shows the saved or default server, not whatever is currently typed in the box.
            Toast.makeText(this, "Server: " + currentBase(), Toast.LENGTH_SHORT).show();
        }
    }

    private void signIn() {
        // Checks run in order: GPS gate, then server address, then empty credentials. Nothing is
        // saved or sent until all of them pass.
        if (!GpsGate.ready(this)) {
            GpsGate.refresh(this, findViewById(R.id.gpsGate));
            Toast.makeText(this, "Turn on GPS first. Sign in is locked.", Toast.LENGTH_LONG).show();
            return;
        }
        String login = normalizeLogin(loginBox.getText().toString());  /* mobile or email */
        String pass = passBox.getText().toString();
        String base = cleanBase(urlBox.getText().toString());
        if (base.isEmpty()) base = currentBase();
        if (httpsRequiredBlocked(base)) return;
        if (login.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "Enter office mobile / email and password.", Toast.LENGTH_LONG).show();
            return;
        }
        // The base is saved before the request, so it is kept even when login fails.
        prefs.edit().putString("base", base).apply();
        // Disabling the button stops repeated taps from starting a second login thread.
        btnGo.setEnabled(false);
        btnGo.setText("Signing in…");
        // Android does not allow network calls on the main thread, so postLogin runs on a new
        // thread.
        new Thread(new DispatchTask(this, base, login, pass)).start();
    }

    public static void attemptLogin(SetupActivity a, String base, String login, String pass) {
        a.dispatchLogin(base, login, pass);
    }

    /* Runs off the main thread. */
    private void dispatchLogin(String base, String login, String pass) {
        boolean ok = postLogin(base, login, pass);
        // The blocking call finishes first, and the view updates are posted back to the main
        // thread.
        runOnUiThread(() -> finishLoginUi(ok, base));
    }

    /* Main thread only. */
    private void finishLoginUi(boolean ok, String base) {
        btnGo.setEnabled(true);
        btnGo.setText(banglaSelected ? "সাইন ইন" : "Sign In");
        String path;
        // Both outcomes leave this screen through startApp: success opens "/m", and failure shows
        // a toast and opens "/m/login".
        if (ok) {
            path = "/m";
        } else {
            Toast.makeText(this, "Could not sign in. Check mobile/email, password, and website.",
                    Toast.LENGTH_LONG).show();
            path = "/m/login";
        }
        startApp(base, path);
    }

    /* Phone numbers lose spaces and punctuation; emails are left as typed. */
    private static String normalizeLogin(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty() || s.contains("@")) return s;  /* email */
        // "017-1234 5678" becomes "01712345678", which matches and is returned. "12-34" becomes
        // "1234", which has fewer than six digits, so the trimmed original "12-34" is returned
        // instead.
        String digits = s.replaceAll("[\\s\\-().]", "");
        if (digits.matches("\\+?[0-9]{6,}")) return digits;
        return s;
    }

    /**
     * Used for the forgot-password and sign-up links. It uses the same base handling and HTTPS
     * check as signIn but skips the GPS gate and the credentials.
     */
    private void openPath(String path) {
        String base = cleanBase(urlBox.getText().toString());
        if (base.isEmpty()) base = currentBase();
        if (httpsRequiredBlocked(base)) return;
        prefs.edit().putString("base", base).apply();
        startApp(base, path);
    }

    /* Loads the login form for its CSRF token, then posts the credentials with the device token;
       succeeds when the server redirects somewhere other than /m/login. */
    private boolean postLogin(String base, String login, String pass) {
        try {
            CookieManager cm = CookieManager.getInstance();
            // Cookies from both responses are stored in the shared WebView CookieManager under the
            // base URL.
            cm.setAcceptCookie(true);
            HttpURLConnection peek = (HttpURLConnection) new URL(base + "/m/login").openConnection();
            // Redirects are not followed, so the Set-Cookie and Location headers of the login page
            // stay readable.
            peek.setInstanceFollowRedirects(false);
            peek.setConnectTimeout(12000);
            peek.setReadTimeout(12000);
            peek.setRequestProperty("User-Agent", DeviceId.label());
            String html = readAll(peek);
            applyCookies(cm, base, peek);
            // The pattern needs name before value, both in double quotes. If no token is found, an
            // empty _csrf is still posted.
            Matcher m = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(html);
            String csrf = m.find() ? m.group(1) : "";
            String token = DeviceId.token(prefs);
            String label = DeviceId.label();
            String post = "login=" + URLEncoder.encode(login, "UTF-8") +
                    "&password=" + URLEncoder.encode(pass, "UTF-8") +
                    "&_csrf=" + URLEncoder.encode(csrf, "UTF-8") +
                    "&device_token=" + URLEncoder.encode(token, "UTF-8") +
                    "&device_label=" + URLEncoder.encode(label, "UTF-8");
            // A fresh connection to the same URL sends the form as a POST.
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/m/login").openConnection();
            c.setRequestMethod("POST");
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            c.setConnectTimeout(12000);
            c.setReadTimeout(12000);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("User-Agent", label);
            // Cookies stored from the first response are sent back by hand in the Cookie header.
            String cookie = cm.getCookie(base);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            try (OutputStream os = c.getOutputStream()) { os.write(post.getBytes(StandardCharsets.UTF_8)); }
            // Reading the headers here sends the request and waits for the response status.
            applyCookies(cm, base, c);
            DeviceId.applyCookies(base, prefs);
            int code = c.getResponseCode();
            String loc = c.getHeaderField("Location");
            c.disconnect();
            // A 302 to "/m" returns true. A 302 back to "/m/login?error", or a 200 that re-renders
            // the form, returns false. Any exception above also returns false.
            return code >= 300 && code < 400 && loc != null && !loc.contains("/m/login");
        } catch (Exception e) {
            return false;
        }
    }

    private void applyCookies(CookieManager cm, String base, HttpURLConnection c) {
        Map<String, List<String>> headers = c.getHeaderFields();
        if (headers == null) return;
        // Checks both header-name spellings. Each cookie is stored against the base URL, and flush
        // persists the store.
        List<String> cookies = headers.get("Set-Cookie");
        if (cookies == null) cookies = headers.get("set-cookie");
        if (cookies == null) return;
        for (String cookie : cookies) cm.setCookie(base, cookie);
        cm.flush();
    }

    private String readAll(HttpURLConnection c) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }

    private void setLang(boolean isBn) {
        banglaSelected = isBn;
        btnBn.setBackground(isBn ? getDrawable(R.drawable.wo_lang_on) : null);
        btnEn.setBackground(isBn ? null : getDrawable(R.drawable.wo_lang_on));
        btnBn.setTextColor(isBn ? 0xFFFFFFFF : 0xFF8B93A0);
        btnEn.setTextColor(isBn ? 0xFF8B93A0 : 0xFFFFFFFF);
        title.setText(isBn ? "সাইন ইন" : "Sign In");
        loginBox.setHint(isBn ? "অফিস মোবাইল নম্বর (01XXXXXXXXX) অথবা ইমেইল" : "Office mobile number (01XXXXXXXXX) or email");
        passBox.setHint(isBn ? "পাসওয়ার্ড" : "Password");
        forgot.setText(isBn ? "পাসওয়ার্ড ভুলে গেছেন?" : "Forgot Password?");
        btnGo.setText(isBn ? "সাইন ইন" : "Sign In");
        connect.setText(isBn ? "অন্যভাবে সংযোগ করুন" : "CONNECT IN OTHER WAYS");
        // The change-server label is looked up on each call and is skipped when the layout has no
        // such view.
        TextView cb = findViewById(R.id.changeServer);
        if (cb != null) cb.setText(isBn ? "সার্ভার পরিবর্তন করুন" : "Change server");
        newUser.setText(isBn ? "নতুন?  সাইন আপ" : "Are you New?  Sign Up");
        urlBox.setHint(isBn ? "সার্ভার ঠিকানা (যেমন https://attendance.example)" : "Server address (for example https://attendance.example)");
    }

    private void startApp(String base, String path) {
        // finish removes this screen from the back stack, so pressing Back from MainActivity does
        // not return to sign-in.
        DeviceId.applyCookies(base, prefs);
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("base", base);
        i.putExtra("path", path);
        startActivity(i);
        finish();
    }

    private void togglePassword() {
        showPass = !showPass;
        passBox.setInputType(showPass ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Moves the cursor back to the end after the input type changes.
        passBox.setSelection(passBox.getText().length());
    }
}
