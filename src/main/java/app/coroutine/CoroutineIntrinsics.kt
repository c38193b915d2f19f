package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/**
 * Creates a coroutine for this suspending function with the given receiver, without intercepting it.
 */
fun <R, T> (suspend (R.() -> T)).createUnintercepted(receiver: R, completion: Continuation<T>): Continuation<Unit> =
    createCoroutineUnintercepted(receiver, completion)

/**
 * Returns the intercepted form of this continuation, or the continuation itself when it cannot be intercepted.
 */
fun <T> Continuation<T>.interceptContinuation(): Continuation<T> = intercepted()
