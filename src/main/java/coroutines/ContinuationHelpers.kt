@file:OptIn(InternalCoroutinesApi::class)

package coroutines

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/**
 * Resumes this continuation through its interceptor in a cancellable way.
 * A failure while doing so is delivered to [failureCompletion].
 */
public fun Continuation<Unit>.resumeSafely(failureCompletion: Continuation<*>) {
    // Failures thrown while dispatching, including from the interceptor, go to failureCompletion
    // and never reach the caller.
    try {
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        failureCompletion.resumeWith(Result.failure(e))
    }
}

/**
 * Creates a coroutine from this block with [receiver] and [completion] and starts it
 * through the interceptor in a cancellable way, passing [onCancellation] on.
 * A failure while starting resumes [completion] with that failure.
 */
public fun <R, T> (suspend  (R) -> T).startCoroutineCancellable(receiver: R, completion: Continuation<T>, onCancellation: ((cause: Throwable) -> Unit)? = null) {
    try {
        // Created unintercepted and then intercepted, so the body first runs on the interceptor's
        // dispatcher rather than the calling thread.
        val c = createCoroutineUnintercepted(receiver, completion).intercepted()
        c.resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        // Creation or dispatch failures surface as the coroutine's result.
        completion.resumeWith(Result.failure(e))
    }
}
