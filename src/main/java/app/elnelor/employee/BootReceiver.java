/*
 * Handles the boot broadcast in two steps: it starts tracking on the receiver's thread when the
 * stored tracking flag is true, then runs the sync on its own thread. goAsync keeps the broadcast
 * open until that sync finishes or throws.
 */
package app.elnelor.employee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * restarts tracking after a phone reboot, but only if the employee had it enabled,
 * then syncs the tracking state in the background.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context ctx, Intent intent) {
        final PendingResult r = goAsync();
        final Context app = ctx.getApplicationContext();
        // start the service on the receiver's own thread, before the background sync
        if (TrackControl.prefs(app).getBoolean("tracking", false)) {
            TrackControl.start(app);
        }
        new Thread(new ReceiverTask(app, r, 1), "tc-boot").start();
    }

    private static void bootWork(Context app, PendingResult r) {
        try { TrackControl.sync(app); }
        finally { r.finish(); }
    }

    public static void runBoot(Context app, PendingResult r) { bootWork(app, r); }
}
