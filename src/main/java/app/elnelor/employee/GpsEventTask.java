/*
 * Runs one GpsEvents step chosen by kind: 0 and 2 both flush, and 1 checks; other kinds do nothing.
 */
package app.elnelor.employee;

/** Runnable that runs a GpsEvents task selected by kind. */
public final class GpsEventTask implements Runnable {
    public final int kind;

    public GpsEventTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GpsEvents.flush();
                return;
            case 1:
                GpsEvents.check();
                return;
            case 2:
                GpsEvents.flush();
                return;
        }
    }
}
