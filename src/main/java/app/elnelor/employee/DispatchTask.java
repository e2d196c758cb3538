/*
 * Stores up to four objects and a kind, then on run casts them for one of two paths: a page
 * handler on MainActivity or a login attempt on SetupActivity. The fields keep whatever types the caller gave, so a wrong type shows up only as a
 * ClassCastException inside run.
 */
package app.elnelor.employee;

import android.content.Context;

/** Runnable that dispatches on kind to a MainActivity or SetupActivity task. */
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
        switch (kind) {
            case 0:
                // Kind 0 needs a Context in tag and strings in label and detail.
                MainActivity.handleAppPage((MainActivity) target, (Context) tag, (String) label, (String) detail);
                return;
            case 1:
                SetupActivity.attemptLogin((SetupActivity) target, (String) label, (String) detail, (String) tag);
                return;
        }
    }
}
