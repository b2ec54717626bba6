package at.privatra.sdk.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Simple utility class that runs code in background.
 * <p>
 * The background work runs on the executor passed to <code>executeOnExecutor</code>;
 * the result or the caught error is delivered on the main thread.
 *
 * @param <Params>   the type of the background parameter objects
 * @param <Progress> the type of the progress parameter objects
 * @param <Result>   the type of the result parameter object
 */
public abstract class BCBackgroundTask<Params, Progress, Result> {
    /**
     * An Executor that can be used to execute tasks in parallel.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            5, 128,
            1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    /**
     * The handler to our main thread.
     * Uses the main thread handler to post on the main thread
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The caught error is saved here
     */
    private Exception error;

    /**
     * Start the background task in the provided executor
     *
     * @param executor The executor where the background task will be run
     * @param params   The parameters
     */
    @SafeVarargs
    public final void executeOnExecutor(Executor executor, Params... params) {
        executor.execute(() -> {
            Result result = null;
            try {
                result = handleBackground(params);
            } catch (Exception e) {
                this.error = e;
            }

            Result finalResult = result;
            handler.post(() -> finish(finalResult));
        });
    }

    /**
     * Operation to be ran in the background thread
     */
    protected abstract Result handleBackground(Params... params) throws Exception;

    /**
     * Finish the task after <code>handleBackground</code> and hand the result or error to the handlers
     */
    private void finish(Result result) {
        if (this.error != null) {
            handleError(error);
        } else {
            handleResult(result);
        }
    }

    protected abstract void handleResult(Result result);

    protected abstract void handleError(Exception error);

}
