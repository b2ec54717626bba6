@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:JvmName("CoroutineHelper")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.unboxState

/**
 * Runs [block] on the calling thread within the thread context of [completion]
 * and resumes [completion] directly when the block finishes without suspending.
 */
fun <R, T> startCoroutine(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The completion's thread context applies only until the block first suspends or returns,
        // and is restored even if it throws.
        val oldValue = updateThreadContext(context, null)
        try {
            block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A synchronous throw goes to the completion as a failure instead of to the caller.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // If the block suspended, it resumes the completion itself later, so resuming here would
    // resume it twice.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

internal fun <T, R> runInScope(coroutine: ScopeCoroutine<in T>, receiver: R, block: suspend R.() -> T): Any? {
    return try {
        block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
    } catch (e: Throwable) {
        // A synchronous throw is wrapped and passed to makeCompletingOnce like any other result.
        CompletedExceptionally(e)
    }.let { result ->
        if (result === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED
        else when (val state = coroutine.makeCompletingOnce(result)) {
            COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
            is CompletedExceptionally -> throw state.cause
            else -> state.unboxState()
        }
    }
}

/**
 * Like [runInScope], but a timeout of this very coroutine does not rethrow the
 * timeout exception; the block's own result is used instead.
 */
internal fun <T, R> runInScopeCancellable(coroutine: ScopeCoroutine<in T>, receiver: R, block: suspend R.() -> T): Any? {
    return try {
        block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }.let { result ->
        if (result === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED
        else when (val state = coroutine.makeCompletingOnce(result)) {
            COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
            is CompletedExceptionally -> {
                val ex = state.cause

                // Only a TimeoutCancellationException whose coroutine is this one is swallowed;
                // anything else is rethrown.
                if (ex !is TimeoutCancellationException || ex.coroutine !== coroutine) {
                    throw ex
                }
                if (result is CompletedExceptionally) throw result.cause else result
            }
            else -> state.unboxState()
        }
    }
}
