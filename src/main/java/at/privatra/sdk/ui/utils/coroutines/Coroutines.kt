package at.privatra.sdk.ui.utils.coroutines

import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import com.jakewharton.rxrelay3.BehaviorRelay
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Correctly awaits the provided BCTokenResultCallback by suspending the current coroutine.
 */
suspend fun <T> awaitCallback(callback: (BCTokenManager.BCTokenResultCallback<T>) -> Unit): T =
    suspendCancellableCoroutine { cont ->
        callback.invoke(object : BCTokenManager.BCTokenResultCallback<T> {
            // The callback must fire exactly once. A second onError or onResult resumes an already
            // resumed continuation, which throws.
            override fun onError(error: BCTokenException) {
                cont.resumeWithException(error)
            }

            override fun onResult(result: T) {
                cont.resume(result)
            }
        })
    }

/**
 * Provides a suspendable function for progress calls. When started, the progress subject will get a new progress value
 * immediately set to true.
 * Once the provided suspendable method returns, the progress subject will be set with a new progress value of false.
 * Optionally provides a timeout.
 */
suspend fun <T> CoroutineScope.runWithProgress(
    progress: BehaviorRelay<Boolean>?,
    timeoutInMs: Long = -1,
    interval: Long = 1000,
    body: suspend () -> T
): T {
    // Create the job scope. The progress showing code runs in parallel to the body coroutine.
    val job = launch {
        // Runs beside the body only to hold progress at true. The join returns only through
        // cancellation, and the finally then sends false.
        try {
            // Start the progress.
            progress?.accept(true)
            // This job exists for the sole purpose of progress showing.
            // It waits on its own job object until it gets cancelled later.
            coroutineContext.get(Job)!!.join()
        } finally {
            // Stop the progress. This code only gets run once everything has finished or once the job gets cancelled.
            progress?.accept(false)
        }
    }
    // Following statement does one thing: Run body and return its result.
    // But that is done complicated. The statements are explaind from inside out.
    return async { body() } // We first try to start the body and receive a result object and reference to the running task.
        .let { task ->
            try {
                if (timeoutInMs > 0) { // If we want a timeout for this operation, we wrap the previous statements on an withTimeout function.
                    // The timeout is in milliseconds. Any value of 0 or less, including the default
                    // -1, waits without limit.
                    withTimeout(timeoutInMs) {
                        task.await() // We now wait for the completion of the task. If the timeout is hit, an exception is thrown.
                    }
                } else { // For tasks without a timeout, the above does not apply.
                    task.await() // Here we simply wait for task to complete. If the body of our parameter never returns, we are stuck in limbo.
                }
            } catch (e: Throwable) {
                task.cancel()
                job.cancel()
                throw e
            }
        }.also {
            // Cancelling makes the join above throw, which runs the finally and switches progress
            // off.
            job.cancel() // We either finished with or before the timeout. We cancel the show progress job immediately.
        }
}
