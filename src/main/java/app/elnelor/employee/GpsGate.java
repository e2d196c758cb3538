/*
 * Gates activity screens on location readiness: fine or coarse permission plus an enabled GPS or
 * network provider. bind shows an overlay while not ready and wires a button that requests
 * permissions, then opens location settings, then refreshes. watch registers a per-activity
 * receiver for provider and mode changes, kept in a weak map so unwatch can unregister it. Every
 * refresh also calls GpsEvents.check, so screen updates feed the event queue.
 */
package app.elnelor.employee;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;
import java.util.WeakHashMap;

public final class GpsGate {
    private static final WeakHashMap<Activity, BroadcastReceiver> WATCH = new WeakHashMap<>();

    /**
     * Requests only the permissions still missing, including camera and, on API 33+,
     * notifications; if all are granted nothing is requested. Results arrive through the
     * activity's permission callback.
     */
    public static void askPermission(Activity a, int requestId) {
        ArrayList<String> need = new ArrayList<>();
        String[] perms = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA
        };
        for (String p : perms) {
            if (a.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) need.add(p);
        }
        if (Build.VERSION.SDK_INT >= 33
                && a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!need.isEmpty()) a.requestPermissions(need.toArray(new String[0]), requestId);
    }

    public static boolean permissionOk(Activity a) {
        return a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || a.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each provider query is guarded on its own, so one failing provider does not hide the other;
     * no location service reads as off.
     */
    public static boolean locationOn(Context c) {
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return false;
            boolean gps = false;
            boolean net = false;
            try { gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) { }
            try { net = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) { }
            return gps || net;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean ready(Activity a) {
        return permissionOk(a) && locationOn(a);
    }

    /**
     * GpsEvents.check runs even when there is no overlay; bringToFront keeps the overlay above its
     * siblings when shown.
     */
    public static void refresh(Activity a, View overlay) {
        GpsEvents.check();
        if (overlay == null) return;
        overlay.setVisibility(ready(a) ? View.GONE : View.VISIBLE);
        overlay.bringToFront();
    }

    /**
     * The button steps through one missing requirement per tap; request id 41 identifies its
     * permission prompt.
     */
    public static void bind(Activity a, View overlay, View cta) {
        if (overlay == null) return;
        refresh(a, overlay);
        if (cta == null) return;
        cta.setOnClickListener(v -> {
            if (!permissionOk(a)) {
                askPermission(a, 41);
                return;
            }
            if (!locationOn(a)) {
                try {
                    a.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } catch (Exception e1) {
                    try {
                        a.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    } catch (Exception ignored) { }
                }
                return;
            }
            refresh(a, overlay);
        });
    }

    /**
     * Unwatching first keeps repeated calls from leaving two receivers registered for the same
     * activity.
     */
    public static void watch(Activity a, View overlay) {
        unwatch(a);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { refresh(a, overlay); }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        f.addAction(LocationManager.MODE_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= 33) NotificationHelper.registerReceiverOnActivity(a, receiver, f);
        else a.registerReceiver(receiver, f);
        WATCH.put(a, receiver);
        refresh(a, overlay);
    }

    /**
     * Unregister errors, such as a receiver no longer registered, are ignored.
     */
    public static void unwatch(Activity a) {
        BroadcastReceiver r = WATCH.remove(a);
        if (r != null) {
            try { a.unregisterReceiver(r); } catch (Exception ignored) { }
        }
    }
}
