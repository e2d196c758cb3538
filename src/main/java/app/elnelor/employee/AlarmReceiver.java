/*
 * Keeps the alarm broadcast open with goAsync while a separate thread runs the sync, the
 * notification poll and the GPS flush in that order; the broadcast is finished in a finally block,
 * even when one step throws.
 */
package app.elnelor.employee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** periodic alarm: syncs tracking state, polls notifications and flushes GPS events off the main thread */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context ctx, Intent intent) {
        // r must be finished exactly once, which alarmWork does after the work.
        final PendingResult r = goAsync();
        // The application context stays valid after this callback returns.
        final Context app = ctx.getApplicationContext();
        new Thread(new ReceiverTask(app, r, 0), "tc-alarm").start();
    }

    /** Releases the held broadcast only after the alarm work has finished. */
    private static void alarmWork(Context app, PendingResult r) {
        try {
            TrackControl.sync(app);
            AppNotifier.poll(app);
            GpsEvents.flush();
        } finally {
            r.finish();
        }
    }

    public static void runAlarm(Context app, PendingResult r) { alarmWork(app, r); }
}
