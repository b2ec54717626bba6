@file:JvmName("CoroutineHelper")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.h
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.internal.z
import xa.c2_2
import xa.s2_2
import xa.w_2

/**
 * Runs [block] on the calling thread within the thread context of [completion]
 * and resumes [completion] directly when the block finishes without suspending.
 */
fun <R, T> startCoroutine(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
    val actualCompletion = h.a(completion)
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

internal fun <T, R> runInScope(coroutine: z<in T>, receiver: R, block: suspend R.() -> T): Any? {
    return try {
        block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
    } catch (e: Throwable) {
        // A synchronous throw is wrapped and passed to k0 like any other result.
        w_2(e)
    }.let { result ->
        if (result === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED
        else when (val state = coroutine.k0(result)) {
            c2_2.b -> COROUTINE_SUSPENDED
            is w_2 -> throw state.a
            else -> c2_2.h(state)
        }
    }
}

/**
 * Like [runInScope], but a timeout of this very coroutine does not rethrow the
 * timeout exception; the block's own result is used instead.
 */
internal fun <T, R> runInScopeCancellable(coroutine: z<in T>, receiver: R, block: suspend R.() -> T): Any? {
    return try {
        block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
    } catch (e: Throwable) {
        w_2(e)
    }.let { result ->
        if (result === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED
        else when (val state = coroutine.k0(result)) {
            c2_2.b -> COROUTINE_SUSPENDED
            is w_2 -> {
                val ex = state.a

                // Only an s2_2 whose n is this coroutine is swallowed; anything else is rethrown.
                if (ex !is s2_2 || ex.n !== coroutine) {
                    throw ex
                }
                if (result is w_2) throw result.a else result
            }
            else -> c2_2.h(state)
        }
    }
}
