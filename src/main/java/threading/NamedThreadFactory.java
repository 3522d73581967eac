/*
 * ThreadFactory that gives every thread it makes the same fixed name and the default Android
 * thread priority. Threads come from Executors.defaultThreadFactory, with the task wrapped in
 * PriorityRunnable so the priority is set from inside each new thread when it starts.
 */
package threading;

import android.os.Process;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Represents a named thread factory to manage the name of the threads.
 *
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String threadName;
    private final ThreadFactory delegate = Executors.defaultThreadFactory();

    public NamedThreadFactory(@RecentlyNonNull String name) {
        Preconditions.checkNotNull(name, "Name must not be null");
        threadName = name;
    }

    @RecentlyNonNull
    @Override
    public final Thread newThread(@RecentlyNonNull Runnable runnable) {
        Thread thread = delegate.newThread(new PriorityRunnable(runnable,
                Process.THREAD_PRIORITY_DEFAULT));

        thread.setName(threadName);

        return thread;
    }
}
