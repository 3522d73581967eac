/*
 * Runnable posted by SuccessListenerDispatcher that delivers the task's result to the dispatcher's
 * listener while holding the dispatcher's lock, so cancel() cannot clear it mid-call.
 */
package tasks;

import com.google.android.gms.tasks.Task;

final class SuccessNotification implements Runnable {
    final SuccessListenerDispatcher parent;
    final Task task;

    @Override
    public final void run() {
        synchronized (parent.lock) {
            if (parent.listener != null) {
                // A null listener means the dispatcher was cancelled, and then no result is
                // delivered.
                parent.listener.onSuccess(task.getResult());
            }
        }
    }

    SuccessNotification(SuccessListenerDispatcher dispatcher, Task task) {
        this.parent = dispatcher;
        this.task = task;
    }
}
