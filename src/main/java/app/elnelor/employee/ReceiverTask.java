/*
 * Carries a context and a receiver's pending broadcast result so the work can run later as a
 * Runnable; run hands both, unchanged, to the alarm handler for kind 0.
 */
package app.elnelor.employee;

import android.content.BroadcastReceiver;
import android.content.Context;

/** Runnable that hands broadcast-receiver work and its pending result to AlarmReceiver or BootReceiver. */
public final class ReceiverTask implements Runnable {
    public final int kind;
    public final Context context;
    public final BroadcastReceiver.PendingResult pendingResult;

    public ReceiverTask(Context context, BroadcastReceiver.PendingResult pendingResult, int kind) {
        this.kind = kind;
        this.context = context;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        // Every kind other than 0, not only 1, goes to the boot handler.
        switch (kind) {
            case 0:
                AlarmReceiver.runAlarm(context, pendingResult);
                return;
            default:
                BootReceiver.runBoot(context, pendingResult);
                return;
        }
    }
}
