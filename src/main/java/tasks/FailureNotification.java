/*
 * Runnable that passes a task's exception to the parent dispatcher's failure listener, when one is
 * set, while holding the dispatcher's lock.
 */
package tasks;

import com.google.android.gms.tasks.Task;

final class FailureNotification implements Runnable {
    final FailureListenerDispatcher parent;
    final Task task;

    FailureNotification(FailureListenerDispatcher dispatcher, Task task) {
        this.parent = dispatcher;
        this.task = task;
    }

    @Override
    public final void run() {
        // The null check and the call happen under one lock, so code that takes the same lock
        // cannot change the listener between them.
        synchronized (parent.lock) {
            if (parent.listener != null) {
                parent.listener.onFailure(task.getException());
            }
        }
    }
}
