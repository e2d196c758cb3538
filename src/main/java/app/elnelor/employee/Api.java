/*
 * Makes JSON requests to a server base URL stored in the "tc" preferences, authenticating with the
 * WebView's session cookie. call joins the base and path, attaches the cookie from cookie(), sends
 * an optional JSON body and returns the status and parsed body in a Res. A redirect is reported as
 * 401 and a thrown exception as -1. device() gathers phone details for callers to send.
 */
package app.elnelor.employee;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Tiny session-cookie HTTP client. Syncs the session cookie from the WebView. */
public final class Api {
    private Api() {}

    /**
     * code stays -1 when no base is set or the request threw; json stays null when the body is not
     * a JSON object.
     */
    public static final class Res { public int code = -1; public JSONObject json; }

    public static String base(Context c) {
        // An empty result means no server is configured, and call then returns without connecting.
        return c.getSharedPreferences("tc", Context.MODE_PRIVATE).getString("base", "");
    }

    /** copies the WebView session cookie so native calls authenticate; falls back to saved copy */
    public static String cookie(Context c, String base) {
        String fresh = null;
        // Any error reading the WebView jar leaves fresh null, so the saved copy is used.
        try { fresh = CookieManager.getInstance().getCookie(base); } catch (Throwable ignored) {}
        SharedPreferences p = c.getSharedPreferences("tc", Context.MODE_PRIVATE);
        // keep a copy, only overwrite when the freshly read cookie actually has a session id
        if (fresh != null && fresh.contains("TRUECLOCKSESSID")) {
            p.edit().putString("cookie_copy", fresh).apply();
            return fresh;
        }
        String saved = p.getString("cookie_copy", "");
        // Falls back to the saved copy, then to whatever fresh held without a session id, then to
        // the empty string, so callers can test isEmpty.
        return (saved != null && !saved.isEmpty()) ? saved : (fresh == null ? "" : fresh);
    }

    /** generic JSON API call; returns code + parsed json body */
    public static Res call(Context c, String method, String path, JSONObject body) {
        Res res = new Res();
        String base = base(c);
        if (base == null || base.isEmpty()) return res;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base + path).openConnection();
            conn.setRequestMethod(method);
            // Redirects are not followed, so a login redirect shows up below as a 3xx code.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", DeviceId.label());
            String cookie = cookie(c, base);
            if (!cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream os = conn.getOutputStream();
                try { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); } finally { os.close(); }
            }
            res.code = conn.getResponseCode();
            // a redirect means the session is gone (login page), report it as unauthorized
            if (res.code >= 300 && res.code < 400) { res.code = 401; return res; }
            StringBuilder sb = new StringBuilder();
            InputStream in = res.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // An error with an empty body has no error stream: the status stands and json stays null.
            if (in == null) return res;
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            } finally { br.close(); }
            // A body that is not a JSON object keeps the status but leaves json null, e.g. an HTML
            // 500 page gives code 500 and json null.
            try { res.json = new JSONObject(sb.toString()); } catch (Exception ignored) {}
        } catch (Exception e) {
            res.code = -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
        return res;
    }

    /** device metadata */
    public static JSONObject device() {
        // An error stops filling and returns the fields put so far.
        JSONObject o = new JSONObject();
        try {
            o.put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
            o.put("os", "Android " + android.os.Build.VERSION.RELEASE);
            o.put("app", DeviceId.APP_VERSION);
        } catch (Exception ignored) {}
        return o;
    }
}
