package threading;

import android.os.Process;

final class PriorityRunnable implements Runnable {

    private final Runnable runnable;

    public PriorityRunnable(Runnable runnable, int threadPriority) {
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        // Applied from inside the new thread, since setThreadPriority here acts on the calling
        // thread.
        Process.setThreadPriority(0);
        runnable.run();
    }

}
