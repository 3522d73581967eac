@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutines

import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume

/**
 * Starts coroutine immediately in the current thread, within the thread context of
 * [completion], until its first suspension point. A failure while starting resumes
 * the completion with that failure.
 */
public fun <R, T> (suspend  (R) -> T).startCoroutineUndispatchedWithReturn(receiver: R, completion: Continuation<T>) {
    val cont = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // Installs completion's thread-context elements for the synchronous part. The finally
        // restores them even if the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, cont)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A throw before the first suspension completes cont with that failure and is not
        // rethrown.
        cont.resumeWith(Result.failure(e))
        return
    }
    // COROUTINE_SUSPENDED means the block resumes cont later. Any other value is the finished
    // result.
    if (result != COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        cont.resume(result as T)
    }
}
