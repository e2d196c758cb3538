/*
 * Runs one TrackingService step on its worker handler, chosen by kind: 0 shuts the worker down,
 * 1 runs a tick, 2 starts location updates and 3 is the first tick after start.
 */
package app.elnelor.employee;

/** Runnable that runs a TrackingService task selected by kind. */
public final class TrackingTask implements Runnable {
    public final int kind;
    public final TrackingService service;

    public TrackingTask(TrackingService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TrackingService.runShutdownWorker(service);
                return;
            case 2:
                TrackingService.runStartUpdates(service);
                return;
            default:
                TrackingService.runTick(service);
                return;
        }
    }
}
