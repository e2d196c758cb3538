/*
 * Stores up to four objects and a kind, then on run casts them for one of three paths: a page
 * handler on MainActivity, a login attempt on SetupActivity, or handing an event to a transport
 * backend. The fields keep whatever types the caller gave, so a wrong type shows up only as a
 * ClassCastException inside run.
 */
package app.elnelor.employee;

import android.content.Context;

import i.e;

import java.util.logging.Logger;

/** Runnable that dispatches on kind to a MainActivity, SetupActivity or transport scheduling task. */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object tag;
    public final Object label;
    public final Object detail;

    public DispatchTask(Object target, Object tag, Object label, Object detail, int kind) {
        this.kind = kind;
        this.target = target;
        this.tag = tag;
        this.label = label;
        this.detail = detail;
    }

    /**
     * Fixes kind 1; attemptLogin receives label, detail and tag in the order they are passed here,
     * though the fields are assigned in another order.
     */
    public DispatchTask(SetupActivity target, String label, String detail, String tag) {
        this.kind = 1;
        this.target = target;
        this.label = label;
        this.detail = detail;
        this.tag = tag;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object detail = this.detail;
        Object label = this.label;
        Object tag = this.tag;
        Object target = this.target;
        switch (kind) {
            case 0:
                // Kind 0 needs a Context in tag and strings in label and detail.
                MainActivity.handleAppPage((MainActivity) target, (Context) tag, (String) label, (String) detail);
                return;
            case 1:
                SetupActivity.attemptLogin((SetupActivity) target, (String) label, (String) detail, (String) tag);
                return;
            default:
                o.b_2 scheduler = (o.b_2) target;
                k.l_2 transportContext = (k.l_2) tag;
                i.b_2 callback = (i.b_2) label;
                k.i_2 event = (k.i_2) detail;
                Logger logger = o.b_2.f;
                scheduler.getClass();
                Logger warnLogger = o.b_2.f;
                try {
                    l.g_2 backend = scheduler.c.a(transportContext.a);
                    // When no backend is registered under transportContext.a, the event is dropped
                    // with a warning.
                    if (backend == null) {
                        String format = String.format("Transport backend '%s' is not registered", transportContext.a);
                        warnLogger.warning(format);
                        new IllegalArgumentException(format);
                    } else {
                        e backendImpl = (e) backend;
                        k.i_2 decorated = backendImpl.a(event);
                        r.c_2 executor = scheduler.e;
                        // The backend processes the event first, and the result is queued on
                        // scheduler.e inside an o.a_2 task.
                        o.a_2 task = new o.a_2(scheduler, transportContext, decorated, 0);
                        ((q.l_2) executor).e(task);
                    }
                    callback.getClass();
                    return;
                } catch (Exception ex) {
                    warnLogger.warning("Error scheduling event " + ex.getMessage());
                    callback.getClass();
                    return;
                }
        }
    }
}
