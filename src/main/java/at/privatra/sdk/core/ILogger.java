/*
 * Each level comes in a form with and without a Throwable, and the two isLoggable methods check a
 * level, one of them per tag.
 */
package at.privatra.sdk.core;

/**
 * Logging interface of the SDK, with the methods of {@link android.util.Log} and a developer level.
 */
public interface ILogger {

    int d(String tag, String msg);

    /**
     * dev is the one level that android.util.Log does not have; where it falls among the other
     * levels is up to the implementation.
     */
    int dev(String tag, String msg);

    int e(String tag, String msg);

    int i(String tag, String msg);

    boolean isLoggable(int level);

    int v(String tag, String msg);

    int w(String tag, String msg);

    int wtf(String tag, String msg);

    int d(String tag, String msg, Throwable tr);

    int dev(String tag, String msg, Throwable tr);

    int e(String tag, String msg, Throwable tr);

    int i(String tag, String msg, Throwable tr);

    boolean isLoggable(String tag, int level);

    int v(String tag, String msg, Throwable tr);

    int w(String tag, String msg, Throwable tr);

    int wtf(String tag, String msg, Throwable tr);

    int w(String tag, Throwable tr);

    int wtf(String tag, Throwable tr);

    String getStackTraceString(Throwable tr);

    /**
     * println takes the level as an int priority, like the android.util.Log constants such as
     * Log.DEBUG, instead of choosing it by method name.
     */
    int println(int priority, String tag, String msg);
}
