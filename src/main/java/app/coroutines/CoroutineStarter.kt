@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Resumes the completion with the failure and rethrows it.
 */
private fun Continuation<*>.handleException(e: Throwable) {
    // The completion learns of the failure first; rethrowing then lets the caller's stack see it
    // too.
    resumeWithException(e)
    throw e
}

/**
 * Creates the coroutine, intercepts it and resumes it cancellably; a failure while
 * dispatching is reported to [completion].
 */
fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) =
    runSafely(completion) {
        // Intercepting before resuming makes the first step run on the context's dispatcher
        // instead of the calling thread.
        createCoroutineUnintercepted(receiver, completion)
            .intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)}

/**
 * Resumes this continuation cancellably through its interceptor; a failure while
 * dispatching is reported to [caller].
 */
fun Continuation<Unit>.resumeUnit(caller: Continuation<*>) {
    runSafely(caller) {
        intercepted()
            .resumeCancellableWith(Result.success(Unit))}
}

/**
 * Any throwable from creating or dispatching is handed to the given continuation and then
 * rethrown.
 */
private inline fun runSafely(completion: Continuation<*>, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        completion.handleException(e)
    }
}
