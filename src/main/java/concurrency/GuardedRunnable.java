/*
 * Wraps a task that NamedThreadFactory hands to its delegate factory; run runs the wrapped task on
 * the new thread. The factory builds only kind 0.
 */
package concurrency;

/** Runnable that runs the task it wraps. */
public final class GuardedRunnable implements Runnable {
    public final int kind;
    public final Runnable task;

    public GuardedRunnable(Runnable task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void run() {
        task.run();
    }
}
