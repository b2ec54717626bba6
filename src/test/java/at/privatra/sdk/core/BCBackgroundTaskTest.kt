/*
 * Checks that BCBackgroundTask, run on an executor that calls the task inline, still delivers
 * handleResult and handleError on the main looper. Task sums its parameters or throws the
 * exception it was given, and records what arrived along with the looper it arrived on.
 */
package at.privatra.sdk.core

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BCBackgroundTaskTest {
    private class Task(val fail: Exception?) : BCBackgroundTask<Int, Void, Int>() {
        val seen = mutableListOf<Any?>()
        /**
         * fail?.let throws whenever an exception was passed in; otherwise the parameters are
         * summed, so 2 and 3 give 5.
         */
        override fun handleBackground(vararg params: Int?): Int = fail?.let { throw it } ?: params.sumOf { it!! }
        override fun handleResult(result: Int?) { seen += result; seen += Looper.myLooper() }
        override fun handleError(error: Exception) { seen += error; seen += Looper.myLooper() }
    }

    @Test
    fun resultAndErrorArriveOnTheMainThread() {
        val ok = Task(null).apply { executeOnExecutor(Runnable::run, 2, 3) }
        val error = IllegalStateException("down")
        val failed = Task(error).apply { executeOnExecutor(Runnable::run, 1) }
        // Results are only seen after idling, so the handlers were posted to the main looper
        // instead of running inline.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(5, Looper.getMainLooper()), ok.seen)
        assertSame(error, failed.seen[0])
        assertEquals(Looper.getMainLooper(), failed.seen[1])
    }
}
