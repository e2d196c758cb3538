/*
 * Runs a stored operation chosen by kind, casting target and argument to the types that operation
 * needs. Kind 0 flushes the GPS event queue; no other kind is built.
 */
package app.elnelor.employee;

/** Runnable that runs one of several tasks, chosen by kind, on a target and an argument. */
public final class ServiceTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public ServiceTask(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Both values must be strings for this kind.
                GpsEvents.runFlush((String) target, (String) argument);
                return;
        }
    }
}
