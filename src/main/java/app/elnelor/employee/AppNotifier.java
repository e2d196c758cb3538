/*
 * Turns the server notification feed into Android notifications. poll fetches items newer than the
 * stored notif_since cursor and posts each one whose id is neither in the comma-separated
 * notif_seen string nor marked read. It then saves the server time as the next cursor and merges
 * the ids into that set. showPush adds pushed ids to the same set, so polling skips them. Both are
 * synchronized on the class, so their read-modify-write of notif_seen cannot interleave. show
 * makes sure the channels exist and numbers each notification from a counter.
 */
package app.elnelor.employee;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** custom in-app notifications - polls the existing /api/m/notifications
 *  feed and posts each unseen item as a regular Android notification.
 *  Dedup via ids persisted in SharedPreferences - a notification only
 *  fires once per item across app restarts. */
public final class AppNotifier {
    private AppNotifier() {}

    public static final String CH_ALERTS = "tc_alerts";
    public static final String CH_TRACK  = "tc_tracking";
    /**
     * In-memory counter used both as notification id and PendingIntent request code; it starts
     * again at 1000 in each new process.
     */
    private static int nextId = 1000;

    /** Create the two notification channels (idempotent). */
    public static void channels(Context c) {
        // Channels exist only from API 26; on older versions show sets priority and defaults on
        // the builder instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager n = c.getSystemService(NotificationManager.class);
        NotificationChannel a = NotificationHelper.createAlertsChannel();
        NotificationHelper.setAlertsChannelDescription(a);
        n.createNotificationChannel(a);
        NotificationChannel t = NotificationHelper.createTrackingChannel();
        NotificationHelper.setTrackingChannelDescription(t);
        NotificationHelper.hideBadge(t);
        n.createNotificationChannel(t);
    }

    /** Build a PendingIntent that opens the app at a given path (in-shell). */
    public static PendingIntent openApp(Context c, String path, int reqCode) {
        Intent i = new Intent(c, MainActivity.class);
        i.putExtra("base", Api.base(c));
        i.putExtra("path", path == null || path.isEmpty() ? "/m" : path);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A distinct request code per notification keeps each PendingIntent separate;
        // FLAG_UPDATE_CURRENT replaces the extras if a code repeats.
        return PendingIntent.getActivity(c, reqCode, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Poll the server feed and post every unseen notification.
     *  Returns the number of notifications posted this call. */
    public static synchronized int poll(Context c) {
        SharedPreferences p = c.getSharedPreferences("tc", Context.MODE_PRIVATE);
        String since = p.getString("notif_since", "");
        String path = "/api/m/notifications" + (since != null && !since.isEmpty()
                ? "?since=" + since.replace(" ", "%20") : "");
        Api.Res r = Api.call(c, "GET", path, null);
        // On a non-200 or unparsable reply nothing is posted, and neither the cursor nor the seen
        // set changes.
        if (r.code != 200 || r.json == null) return 0;
        String seen = p.getString("notif_seen", "");
        int posted = 0;
        StringBuilder newSeen = new StringBuilder();
        JSONArray arr = r.json.optJSONArray("items");
        if (arr != null) {
            for (int k = 0; k < arr.length(); k++) {
                JSONObject it = arr.optJSONObject(k);
                if (it == null) continue;
                String id = it.optString("id");
                // keep every id we've already notified about so it never fires twice.
                newSeen.append(id).append(',');
                // The id is already recorded above, so an item that arrives marked read is never
                // posted later, even if it comes back unread.
                if (isSeen(seen, id) || it.optBoolean("read", false)) continue;
                show(c, it.optString("title", "ElneLor"),
                    it.optString("body", ""), it.optString("open", "/m/notifications"));
                posted++;
            }
        }
        // advance the server-time cursor + extend the dedup set.
        String st = r.json.optString("server_time", "");
        p.edit()
            .putString("notif_since", (st != null && !st.isEmpty()) ? st : since)
            // the dedup set is capped at 4000 characters so it can't grow forever.
            .putString("notif_seen", mergeSeen(seen, newSeen.toString()))
            .apply();
        return posted;
    }

    /** Cap-and-append the notification id dedup set. */
    private static String mergeSeen(String prev, String added) {
        StringBuilder sb = new StringBuilder(prev == null ? "" : prev);
        // Ids already present are skipped, so each id keeps the position where it was first
        // recorded.
        for (String tok : added.split(",")) {
            if (tok.isEmpty()) continue;
            if (isSeen(sb.toString(), tok)) continue;
            sb.append(tok).append(',');
        }
        String out = sb.toString();
        if (out.length() > 4000) {
            // keep only the newest ids, starting at a whole entry
            String tail = out.substring(out.length() - 4000);
            // Example: a 4010-character merge keeps its last 4000 characters, drops the partial id
            // before the first comma and leaves slightly fewer than 4000.
            int cut = tail.indexOf(',');
            out = tail.substring(cut + 1);
        }
        return out;
    }

    /** True if the comma-terminated id set holds this whole id (1 is not seen in "11,"). */
    private static boolean isSeen(String seen, String id) {
        return ("," + seen).contains("," + id + ",");
    }

    /** Post a notification that opens the given path when tapped. */
    public static void show(Context c, String title, String body, String openPath) {
        channels(c);
        int id = nextId++;
        // On API 26 and later the builder comes from NotificationHelper, bound to a channel; older
        // versions get a plain builder plus priority and defaults below.
        Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                ? NotificationHelper.alertBuilder(c)
                : new Notification.Builder(c);
        nb.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
          .setContentText(body)
          .setStyle(new Notification.BigTextStyle().bigText(body))
          .setAutoCancel(true)
          .setContentIntent(openApp(c, openPath, id));
        if (Build.VERSION.SDK_INT < 26) nb.setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL);
        // If notify throws SecurityException, the notification is dropped without error.
        try { c.getSystemService(NotificationManager.class).notify(id, nb.build()); }
        catch (SecurityException ignored) {}
    }

    /**
     * Post a notification delivered by push. Identical to {@link #show} except it
     * merges the message id into the same {@code notif_seen} dedup set that
     * {@link #poll} uses, so a message delivered over push is never
     * re-notified by polling.
     */
    public static synchronized void showPush(Context c, String id, String title,
                                             String body, String openPath) {
        SharedPreferences p = c.getSharedPreferences("tc", Context.MODE_PRIVATE);
        String seen = p.getString("notif_seen", "");
        if (id != null && !id.isEmpty()) {
            // The pushed id is marked seen before posting, and push_last_at records when that
            // happened.
            if (isSeen(seen, id)) return; // already notified -> dedup
            p.edit().putString("notif_seen", mergeSeen(seen, id))
                .putLong("push_last_at", System.currentTimeMillis()).apply();
        }
        // A message with a null or empty id is posted without any dedup.
        show(c, title, body, openPath);
    }
}
