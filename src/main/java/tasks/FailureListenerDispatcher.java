/*
 * Completion listener that forwards only failed tasks. Successful and canceled tasks are ignored.
 * For a failure, unless cancel() has already cleared the listener, it posts a FailureNotification
 * built from itself and the task to the executor. The lock field is shared so that cancel() and
 * this check read and write listener under the same monitor.
 */
package tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class FailureListenerDispatcher<TResult> implements OnCompleteListener<TResult> {
    final Object lock = new Object();
    private final Executor executor;
    OnFailureListener listener;

    public FailureListenerDispatcher(Executor executor,
                                     OnFailureListener l) {
        this.executor = executor;
        this.listener = l;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // A canceled task counts as neither success nor failure here, so it produces no
        // notification.
        if (task.isSuccessful() || task.isCanceled()) {
            return;
        }

        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new FailureNotification(this, task));
    }

    public final void cancel() {
        synchronized (lock) {
            listener = null;
        }
    }
}
