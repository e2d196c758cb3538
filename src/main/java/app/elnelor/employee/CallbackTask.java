/*
 * Runs one operation on a single target chosen by kind: the background-location prompt (0) or a
 * tracking sync (1).
 */
package app.elnelor.employee;

import android.content.Context;

/** Runnable that dispatches on kind to a task on its single target. */
public final class CallbackTask implements Runnable {
    public final int kind;
    public final Object target;

    public CallbackTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.promptBackground((MainActivity) target);
                return;
            case 1:
                TrackControl.runSyncNow((Context) target);
                return;
        }
    }
}
