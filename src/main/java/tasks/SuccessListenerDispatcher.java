/*
 * Completion listener that forwards only successful tasks. Unless cancel() has cleared the
 * listener, it posts a SuccessNotification to the executor. That runnable checks the listener
 * again under the same lock before calling onSuccess, so a cancel() made after posting but before
 * the runnable runs suppresses the call. Failed and canceled tasks are both skipped.
 */
package tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class SuccessListenerDispatcher<TResult> implements OnCompleteListener<TResult> {
    final Object lock = new Object();
    private final Executor executor;
    OnSuccessListener<? super TResult> listener;

    public SuccessListenerDispatcher(Executor executor,
                             OnSuccessListener<? super TResult> l) {
        this.executor = executor;
        this.listener = l;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        if (!task.isSuccessful()) {
            return;
        }

        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new SuccessNotification(this, task));
    }

    public final void cancel() {
        synchronized (lock) {
            listener = null;
        }
    }
}
