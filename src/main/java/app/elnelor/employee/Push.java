package app.elnelor.employee;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/** Firebase device-token push: fetch this device's FCM token and register it
 *  with the elnelor server (/api/m/push-token). Re-registered whenever a
 *  logged-in page loads. No-op when Firebase is not available. */
public final class Push {
    private Push() {}

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("tc", Context.MODE_PRIVATE);
    }

    /** True if a FirebaseApp already exists or can be initialised. */
    public static boolean available(Context c) {
        try {
            if (!com.google.firebase.FirebaseApp.getApps(c).isEmpty()) return true;
            return com.google.firebase.FirebaseApp.initializeApp(c) != null;
        } catch (Throwable t) { return false; }
    }

    /** True when the stored token was accepted by the server with push
     *  enabled, was sent to the CURRENTLY-configured server, and is less than
     *  three days old. Drives the register() heartbeat. */
    public static boolean healthy(Context c) {
        SharedPreferences p = prefs(c);
        long at = p.getLong("push_reg_at", 0);
        return p.getBoolean("push_server", false)
            && !p.getString("push_token", "").isEmpty()
            && p.getString("push_base", "").equals(Api.base(c))
            && (System.currentTimeMillis() - at) < 3L * 24 * 3600 * 1000;
    }

    /** Cheap heartbeat: fetch the FCM token and send it to the server, unless
     *  the stored registration is healthy and under six hours old.
     *  {@code force} resends unconditionally. The send runs on a worker thread. */
    public static void register(Context c, boolean force) {
        Context app = c.getApplicationContext();
        SharedPreferences p = prefs(app);
        if (!force && healthy(app)
            && (System.currentTimeMillis() - p.getLong("push_reg_at", 0)) < 6L * 3600 * 1000) {
            return;
        }
        if (!available(app)) return;
        try {
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            fm.getToken().addOnCompleteListener(t -> {
                if (t.isSuccessful() && t.getResult() != null) {
                    String token = t.getResult();
                    new Thread(new PushTask(app, token), "tc-push-reg").start();
                }
            });
        } catch (Throwable ignored) { /* FCM unavailable */ }
    }

    /** POST the token synchronously (call from a worker thread). */
    public static synchronized boolean send(Context c, String token) {
        if (token == null || token.isEmpty() || Api.base(c).isEmpty()) return false;
        try {
            JSONObject o = new JSONObject();
            o.put("token", token);
            o.put("platform", "android");
            o.put("device", Build.MANUFACTURER + " " + Build.MODEL
                + " (Android " + Build.VERSION.RELEASE + ")");
            o.put("app_version", DeviceId.APP_VERSION);
            Api.Res r = Api.call(c, "POST", "/api/m/push-token", o);
            boolean ok = r.code == 200 && r.json != null && r.json.optBoolean("ok", false);
            if (ok) {
                // record push readiness so the heartbeat knows the current state.
                // Keyed by the CURRENT base(c), so a server/org change is detected.
                prefs(c).edit()
                    .putString("push_token", token)
                    .putLong("push_reg_at", System.currentTimeMillis())
                    .putBoolean("push_server", r.json.optBoolean("push", false))
                    .putString("push_base", Api.base(c))
                    .apply();
            }
            return ok;
        } catch (Throwable t) { return false; }
    }

    /** Forget THIS device's token: drop the prefs, call the API action=remove,
     *  and delete the token on FCM. */
    public static void unregister(Context c) {
        Context ctx = c.getApplicationContext();
        SharedPreferences p = prefs(ctx);
        String tok = p.getString("push_token", "");
        if (tok.isEmpty()) return;
        p.edit().remove("push_token").remove("push_reg_at").remove("push_server").apply();
        new Thread(new PushTask(tok, ctx), "tc-push-unreg").start();
    }

    /** Worker step of register: send the fetched token. */
    public static void sendToken(Context c, String token) { send(c, token); }

    /** Worker step of unregister: the API action=remove call, then FCM's deleteToken. */
    public static void removeToken(Context ctx, String tok) {
            try {
                JSONObject o = new JSONObject();
                o.put("action", "remove");
                o.put("token", tok);
                Api.call(ctx, "POST", "/api/m/push-token", o);
            } catch (Throwable ignored) {}
            try {
                if (available(ctx)) {
                    FirebaseMessaging.getInstance().deleteToken();
                }
            } catch (Throwable ignored) {}
    }
}
