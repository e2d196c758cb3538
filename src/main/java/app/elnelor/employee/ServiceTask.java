/*
 * Runs one of several stored operations chosen by kind, casting target and argument to the types
 * that operation needs, so one Runnable class serves many callers. Kinds 0 to 3 and 5 to 7 have
 * their own branches, while 4 and anything above 7 take the default branch.
 */
package app.elnelor.employee;

import android.app.job.JobParameters;
import android.content.Intent;
import android.os.StrictMode;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.s_2;

import java.util.Set;
import java.util.concurrent.Callable;

import r0.q_2;

import s0.h_2;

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
            case 1:
                JobInfoSchedulerService jobInfoSchedulerService = (JobInfoSchedulerService) target;
                JobParameters jobParameters = (JobParameters) argument;
                int schedulerValue = JobInfoSchedulerService.a;
                // false tells the job scheduler not to reschedule this job.
                jobInfoSchedulerService.jobFinished(jobParameters, false);
                return;
            case 2:
                q_2 provider = (q_2) target;
                b1.a_2 newProvider = (b1.a_2) argument;
                // Checked before locking: a second call throws once b no longer equals q_2.d.
                if (provider.b != q_2.d) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                i.b_2 pending;
                // Taking and clearing the old a and setting b happen in one locked step.
                synchronized (provider) {
                    pending = provider.a;
                    provider.a = null;
                    provider.b = newProvider;
                }
                pending.getClass();
                return;
            case 3:
                r0.p_2 providerSet = (r0.p_2) target;
                b1.a_2 addedProvider = (b1.a_2) argument;
                synchronized (providerSet) {
                    Set set;
                    Object element;
                    // With b null the provider itself goes into a; otherwise the value from its
                    // get() goes into b, all under the set's lock.
                    if (providerSet.b == null) {
                        set = providerSet.a;
                        element = addedProvider;
                    } else {
                        set = providerSet.b;
                        element = addedProvider.get();
                    }
                    set.add(element);
                }
                return;
            case 5:
                s0.a_2 threadConfig = (s0.a_2) target;
                Runnable runnable = (Runnable) argument;
                // Priority and policy are applied to the thread running this task before the
                // wrapped runnable starts, so it runs under both.
                android.os.Process.setThreadPriority(threadConfig.c);
                StrictMode.ThreadPolicy threadPolicy = threadConfig.d;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
            case 6:
                Callable callable = (Callable) target;
                o.d_2 completer = (o.d_2) argument;
                try {
                    Object result = callable.call();
                    h_2 future = (h_2) completer.a;
                    int futureValue = h_2.i;
                    future.getClass();
                    // A null result is swapped for c.h_2.g before c.h_2.f.e is tried with future,
                    // null and result; c.h_2.c runs only when that returns true.
                    if (result == null) {
                        result = c.h_2.g;
                    }
                    if (c.h_2.f.e(future, null, result)) {
                        c.h_2.c(future);
                        return;
                    }
                    return;
                } catch (Exception e2) {
                    completer.e(e2);
                    return;
                }
            case 7:
                com.google.firebase.messaging.l_2 messagingHandler = (com.google.firebase.messaging.l_2) target;
                Intent intent = (Intent) argument;
                messagingHandler.getClass();
                com.google.firebase.messaging.l_2.a(intent);
                return;
            default:
                // Default: the result of source.a() goes to completion.a, and any exception goes
                // to completion.a.j.
                s_2 source = (s_2) target;
                n0.j_2 completion = (n0.j_2) argument;
                source.getClass();
                try {
                    completion.a(source.a());
                    return;
                } catch (Exception e3) {
                    completion.a.j(e3);
                    return;
                }
        }
    }
}
