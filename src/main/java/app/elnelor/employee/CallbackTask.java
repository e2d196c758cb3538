/*
 * Runs one operation on a single target chosen by kind: a background prompt, a sync, queueing a
 * PushResultCallback, calling a(false) on c1.c_2, saving a string queue to preferences, or logging
 * a slow intent and completing it.
 */
package app.elnelor.employee;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.l0_2;

import java.util.ArrayDeque;
import java.util.Iterator;

import y.r_2;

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
            case 2:
                p.l_2 component = (p.l_2) target;
                component.getClass();
                // The component is wrapped as a kind 5 PushResultCallback and handed to the e
                // method of its d.
                PushResultCallback job = new PushResultCallback(5, component);
                ((q.l_2) component.d).e(job);
                return;
            case 3:
                c1.c_2 worker = (c1.c_2) target;
                Object monitor = c1.c_2.m;
                worker.a(false);
                return;
            case 4:
                r_2 queueStore = (r_2) target;
                // The deque stays locked while it is read, so the saved string matches one state
                // of the queue. Each entry is followed by the separator, so a and b with a comma
                // become a,b, with a trailing comma.
                synchronized (queueStore.e) {
                    SharedPreferences.Editor edit = ((SharedPreferences) queueStore.b).edit();
                    String key = (String) queueStore.c;
                    StringBuilder sb = new StringBuilder();
                    Iterator it = ((ArrayDeque) queueStore.e).iterator();
                    while (it.hasNext()) {
                        String entry = (String) it.next();
                        sb.append(entry);
                        sb.append((String) queueStore.d);
                    }
                    // commit writes synchronously, so the save is finished when run returns.
                    edit.putString(key, sb.toString()).commit();
                }
                return;
            default:
                l0_2 intentTask = (l0_2) target;
                Object action = intentTask.a.getAction();
                StringBuilder message = new StringBuilder("Service took too long to process intent: ");
                // String.valueOf gives null when the intent has no action.
                message.append(String.valueOf(action));
                message.append(" finishing.");
                Log.w("FirebaseMessaging", message.toString());
                // The intent's task is completed with null after the warning.
                intentTask.b.c(null);
                return;
        }
    }
}
