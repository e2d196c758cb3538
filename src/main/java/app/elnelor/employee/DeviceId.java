/*
 * Keeps a random per-install token in preferences, creating it on first use, and builds the
 * User-Agent text. applyCookies writes that token into two WebView cookies for the server base, so
 * web pages see the same device id as native code.
 */
package app.elnelor.employee;

import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.UUID;

/** per-install device token, mirrored into WebView cookies */
public final class DeviceId {
    private DeviceId() {}
    public static final String APP_VERSION = BuildConfig.VERSION_NAME;

    public static String token(SharedPreferences p) {
        String t = p.getString("device", "");
        // A stored value shorter than 8 characters counts as missing and is replaced by a new
        // UUID.
        if (t == null || t.length() < 8) {
            t = UUID.randomUUID().toString();
            p.edit().putString("device", t).apply();
        }
        return t;
    }

    /** label sent as User-Agent by {@link Api} */
    public static String label() {
        return "ElnelorEmployee/" + APP_VERSION + " ("
            + android.os.Build.MODEL + "; Android "
            + android.os.Build.VERSION.RELEASE + ")";
    }

    /**
     * pin the device token cookies for the base host in the WebView cookie jar.
     */
    public static void applyCookies(String base, SharedPreferences p) {
        if (base == null || base.isEmpty()) return;
        String tok = token(p);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Max-Age 34560000 seconds is 400 days; Path=/ covers every page on the host.
        cm.setCookie(base, "tc_dev_js="+tok+"; Max-Age=34560000; Path=/");
        cm.setCookie(base, "tc_dev="+tok+"; Max-Age=34560000; Path=/");
        // flush writes the cookies to persistent storage right away.
        cm.flush();
    }
}
