/*
 * Runs a suspend lambda with a receiver at once in the calling thread, with no dispatcher, and
 * hands its outcome to a completion continuation. The completion's thread context is set only
 * around this first run. A throw from that run resumes the completion with the exception, and a
 * value returned without suspending resumes it directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

/**
 * Starts the coroutine in the current thread within the completion's thread context
 * and resumes the completion directly unless the coroutine suspended.
 */
fun <R, T> (suspend R.() -> T).startUndispatched(receiver: R, completion: Continuation<T>) {
    // The continuation returned by the creation probe is the one that every resume below uses.
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWithException(e)
        return
    }
    // If the lambda suspended, it resumes the completion itself later, so nothing more happens
    // here.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(result as T)
    }
}
