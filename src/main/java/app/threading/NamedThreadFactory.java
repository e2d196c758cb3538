/*
 * Builds named threads for an executor, choosing the path by the kind field. The public
 * constructor always sets kind to 1, so every thread it makes comes from the default factory, runs
 * a wrapped task and carries the given name.
 */
package app.threading;

import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import concurrency.GuardedRunnable;

/**
 * Thread factory with two modes: mode 0 numbers threads from an
 * {@link AtomicInteger}, any other mode wraps the runnable and gives the
 * thread a fixed name using the default factory.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public final Object delegate;
    /**
     * Holds the thread name as a String for the delegate path, or the AtomicInteger counter for
     * mode 0; Serializable covers both types.
     */
    public final Serializable label;

    public NamedThreadFactory(String name) {
        kind = 1;
        delegate = Executors.defaultThreadFactory();
        label = name;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0:
                {
                    Thread thread = new Thread(runnable);
                    // getAndIncrement hands each thread a distinct number even under concurrent
                    // calls, e.g. a counter at 0 yields arch_disk_io_0 and then arch_disk_io_1.
                    thread.setName(String.format("arch_disk_io_%d", ((AtomicInteger) label).getAndIncrement()));
                    return thread;
                }
            default:
                {
                    Thread thread = ((ThreadFactory) delegate).newThread(new GuardedRunnable(runnable, 0));
                    // This name replaces whatever name the default factory assigned.
                    thread.setName((String) label);
                    return thread;
                }
        }
    }
}
