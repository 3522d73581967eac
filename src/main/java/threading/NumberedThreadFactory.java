/*
 * ThreadFactory that names threads prefix[0], prefix[1] and so on in creation order, and gives
 * them the default Android thread priority. The AtomicInteger keeps the numbers unique when
 * threads are made concurrently, and PriorityRunnable sets the priority from inside each new
 * thread.
 */
package threading;

import android.os.Process;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a numbered thread factory to manage the name of the threads.
 *
 */
public class NumberedThreadFactory implements ThreadFactory {
    private final String threadNamePrefix;
    private final ThreadFactory delegate = Executors.defaultThreadFactory();
    private final AtomicInteger counter = new AtomicInteger();

    public NumberedThreadFactory(@RecentlyNonNull String threadNamePrefix) {
        Preconditions.checkNotNull(threadNamePrefix, "Name must not be null");
        this.threadNamePrefix = threadNamePrefix;
    }

    @RecentlyNonNull
    @Override
    public final Thread newThread(@RecentlyNonNull Runnable runnable) {
        Thread thread = delegate.newThread(new PriorityRunnable(runnable, Process.THREAD_PRIORITY_DEFAULT));
        // getAndIncrement returns the value before incrementing, so the first thread is numbered
        // 0.
        thread.setName(threadNamePrefix + "[" + counter.getAndIncrement() + "]");

        return thread;
    }
}
