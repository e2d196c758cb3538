/*
 * Runs Push.sendToken or Push.removeToken with a context and a string; the constructor's argument
 * order picks which one, context first for sending and string first for removal.
 */
package app.elnelor.employee;

import android.content.Context;

/** Runnable that runs one of two Push tasks with a context and a string. */
public final class PushTask implements Runnable {
    public final int kind;
    public final Context context;
    public final String name;

    public PushTask(Context context, String name) {
        this.kind = 0;
        this.context = context;
        this.name = name;
    }

    /**
     * The swapped argument order is what selects removal.
     */
    public PushTask(String name, Context context) {
        this.kind = 1;
        this.name = name;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Push.sendToken(context, name);
                return;
            default:
                Push.removeToken(context, name);
                return;
        }
    }
}
