/*
 * Runs a task after setting the Android priority of the thread that runs it, since
 * Process.setThreadPriority affects only the calling thread.
 */
package threading;

import android.os.Process;

final class PriorityRunnable implements Runnable {

    private final Runnable runnable;
    private final int threadPriority;

    public PriorityRunnable(Runnable runnable, int threadPriority) {
        this.runnable = runnable;
        this.threadPriority = threadPriority;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(threadPriority);
        runnable.run();
    }

}
